/*
 * Declares the resample contract for interleaved 16-bit frame buffers and holds one shared
 * instance each of the downsampling, upsampling and pass-through implementations.
 */
package audio.resample;

import java.nio.ShortBuffer;

public interface AudioResampler {

    void resample(ShortBuffer input, int numFramesInput, ShortBuffer output, int numFramesOutput, int channelCount);

    static AudioResampler DOWNSAMPLE_RESAMPLER = new DownsampleAudioResampler();

    static AudioResampler UPSAMPLE_RESAMPLER = new UpsampleAudioResampler();

    static AudioResampler PASS_THROUGH_RESAMPLER = new PassThroughAudioResampler();

}
