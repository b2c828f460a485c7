/*
 * Picks a resampler by comparing frame counts: more output frames go to the upsampler, fewer go to
 * the downsampler and equal counts go to pass-through, using the shared instances declared on
 * AudioResampler.
 */
package audio.resample;

import java.nio.ShortBuffer;

public class SwitchingAudioResampler implements AudioResampler {
    @Override
    public void resample(ShortBuffer input, int numFramesInput, ShortBuffer output, int numFramesOutput, int channelCount) {

        if (numFramesInput < numFramesOutput) {
            UPSAMPLE_RESAMPLER.resample(input, numFramesInput, output, numFramesOutput, channelCount);

        } else if (numFramesInput > numFramesOutput) {
            DOWNSAMPLE_RESAMPLER.resample(input, numFramesInput, output, numFramesOutput, channelCount);

        } else {
            PASS_THROUGH_RESAMPLER.resample(input, numFramesInput, output, numFramesOutput, channelCount);
        }
    }
}
