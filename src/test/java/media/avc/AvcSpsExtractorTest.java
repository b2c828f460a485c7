package media.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.MediaFormat;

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
        ByteBuffer sps = AvcSpsExtractor.extractSps(csd((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0x67, (byte) 100, (byte) 0, (byte) 31));
        assertEquals("High Profile", AvcProfiles.describeProfile(AvcProfiles.getProfileIdc(sps)));
        sps = AvcSpsExtractor.extractSps(csd((byte) 0, (byte) 0, (byte) 1, (byte) 0x27, (byte) 66));
        assertEquals("Baseline Profile", AvcProfiles.describeProfile(AvcProfiles.getProfileIdc(sps)));
        assertEquals("Unknown Profile (44)", AvcProfiles.describeProfile((byte) 44));
    }

    @Test
    public void otherNalDataIsRefused() {
        assertThrows(IllegalStateException.class, () -> AvcSpsExtractor.extractSps(csd((byte) 0, (byte) 0, (byte) 1, (byte) 0x68, (byte) 66)));
        assertThrows(IllegalStateException.class, () -> AvcSpsExtractor.extractSps(csd((byte) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 0x67)));
    }
}
