/*
 * Copies the input buffer's remaining samples straight into the output, and rejects any call whose
 * input and output frame counts differ.
 */
package audio.resample;

import java.nio.ShortBuffer;

public class PassThroughAudioResampler implements AudioResampler {
    @Override
    public void resample(ShortBuffer input, int numFramesInput, ShortBuffer output, int numFramesOutput, int channelCount) {

        if (numFramesInput != numFramesOutput) {
            throw new IllegalArgumentException("Illegal use of PassThroughAudioResampler");
        }
        output.put(input);
    }
}
