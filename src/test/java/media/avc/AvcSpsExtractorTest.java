package media.avc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaFormat;

import app.animation.Easing;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvcSpsExtractorTest {

    private static MediaFormat csd(byte... bytes) {
        MediaFormat format = new MediaFormat();
        format.setByteBuffer("csd-0", ByteBuffer.wrap(bytes));
        return format;
    }

    @Test
    public void spsAfterEitherStartCodeBeginsWithTheProfile() {
        // Four-byte start code, then the NAL header 0x67, whose low five bits are 7 (a sequence
        // parameter set). The byte after the header is the profile (100).
        ByteBuffer sps = AvcSpsExtractor.extractSps(csd((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0x67, (byte) 100, (byte) 0, (byte) 31));
        assertEquals("High Profile", AvcProfiles.describeProfile(AvcProfiles.getProfileIdc(sps)));
        // Three-byte start code. Header 0x27 also has low five bits 7, so only the NAL type is
        // checked, not the other header bits.
        sps = AvcSpsExtractor.extractSps(csd((byte) 0, (byte) 0, (byte) 1, (byte) 0x27, (byte) 66));
        assertEquals("Baseline Profile", AvcProfiles.describeProfile(AvcProfiles.getProfileIdc(sps)));
        // A profile with no name comes back as its number.
        assertEquals("Unknown Profile (44)", AvcProfiles.describeProfile((byte) 44));
    }

    @Test
    public void otherNalDataIsRefused() {
        // 0x68 has NAL type 8, which is not a sequence parameter set.
        assertThrows(IllegalStateException.class, () -> AvcSpsExtractor.extractSps(csd((byte) 0, (byte) 0, (byte) 1, (byte) 0x68, (byte) 66)));
        // Data that does not begin with a start code is refused.
        assertThrows(IllegalStateException.class, () -> AvcSpsExtractor.extractSps(csd((byte) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 0x67)));
    }

    @Test
    public void smallHelpersGiveWhatTheirCommentsSay() {
        // Halfway through a duration of 2: 20 × (1 − 0.5³) + 10 = 27.5.
        assertEquals(27.5f, Easing.easeOutCubic(1, 10, 20, 2), 1e-4f);
        // The in-out curve is exactly at its midpoint halfway through: 10 + 20 / 2 = 20.
        assertEquals(20f, Easing.easeInOutCubic(1, 10, 20, 2), 1e-4f);
        // 1280 × 720 × 12 = 11059200.
        assertEquals(11059200L, BitrateEstimator.estimateBitrate(1280, 720));
        // 1920 × 1080 × 30 × 0.14 = 8709120. The delta of 100 allows for float rounding.
        assertEquals(8709120L, BitrateEstimator.estimateBitrateWithBpp(1920, 1080, 30), 100);
        // The signs separate the two numbers, with no delimiter between them.
        assertArrayEquals(new float[]{48.85f, -2.29f}, new FloatPairParser().parseFloatPair("+48.85-2.29"), 0f);
        assertNull(new FloatPairParser().parseFloatPair("48.85 2.29"));
    }
}
