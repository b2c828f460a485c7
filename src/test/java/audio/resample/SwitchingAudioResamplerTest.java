package audio.resample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ShortBuffer;

import org.junit.Test;

public class SwitchingAudioResamplerTest {

    private static short[] resample(short[] frames, int inRate, int outRate, int channels) {
        ShortBuffer in = ShortBuffer.wrap(frames);
        // Three times the input length leaves room for the largest ratio here, 1 to 2, which turns
        // 10 frames into 20.
        ShortBuffer out = ShortBuffer.allocate(frames.length * 3);
        new SwitchingAudioResampler().resample(in, inRate, out, outRate, channels);
        // The resampler must drain its input completely, whatever the ratio.
        assertEquals("every input frame is read", 0, in.remaining());
        // The position is the number of samples written; flip then get copies exactly those.
        short[] result = new short[out.position()];
        out.flip();
        out.get(result);
        return result;
    }

    private static final short[] TEN = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    @Test
    public void upAndDownSamplingConsumeTheWholeInput() {
        // 10 × 48000 / 44100 ≈ 10.9, giving 11 frames.
        assertEquals(11, resample(TEN, 44100, 48000, 1).length);
        assertEquals(20, resample(TEN, 1, 2, 1).length);
        // Halving the rate keeps every other sample, starting with the first.
        assertArrayEquals(new short[]{1, 3, 5, 7, 9}, resample(TEN, 44100, 22050, 1));
        // 35280 / 44100 = 0.8, so 10 frames become 8.
        assertEquals(8, resample(TEN, 44100, 35280, 1).length);
        assertArrayEquals(TEN, resample(TEN, 48000, 48000, 1));
        // stereo keeps left and right together
        assertArrayEquals(new short[]{1, 2, 5, 6, 9, 10}, resample(TEN, 2, 1, 2));
    }

    @Test
    public void onlyMonoAndStereoAreAccepted() {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> resample(new short[]{1, 2, 3}, 44100, 48000, 3));
        // The message names UpsampleAudioResampler even when the call goes through
        // SwitchingAudioResampler.
        assertEquals("Illegal use of UpsampleAudioResampler. Channels:3", error.getMessage());
    }
}
