/*
 * Stretches a block of interleaved mono or stereo 16-bit frames into more frames by repeating the
 * last written output frame at evenly spread points. The frame count comes from input.remaining(),
 * while numFramesOutput/numFramesInput only sets the stretch ratio, so output needs room for every
 * added frame.
 */
package audio.resample;

import java.nio.ShortBuffer;

public class UpsampleAudioResampler implements AudioResampler {
    @Override
    public void resample(ShortBuffer input, int numFramesInput, ShortBuffer output, int numFramesOutput, int channelCount) {

        if (numFramesInput > numFramesOutput) {
            throw new IllegalArgumentException("Illegal use of UpsampleAudioResampler");
        }

        if (channelCount != 2 && channelCount != 1) {
            throw new IllegalArgumentException("Illegal use of UpsampleAudioResampler. Channels:" + channelCount);
        }

        int totalFrames = input.remaining() / channelCount;
        // Example: 4 remaining frames at ratio 6/4 gives ceil(6.0) - 4 = 2 added frames; equal
        // counts give 0, and the addCounter == 0 test then keeps every frame.
        int numFramesAdd = (int) Math.ceil((double) totalFrames * ((double) numFramesOutput / (double) numFramesInput)) - totalFrames;

        float sampleRatio = ratio(totalFrames, totalFrames);
        float addRatio = ratio(numFramesAdd, numFramesAdd);

        int addCounter = numFramesAdd;
        int sampleCounter = totalFrames;

        // With 4 kept and 2 added, the order is keep, add, keep, keep, add, keep; the first step
        // always keeps, so there is a written frame to copy.
        while (sampleCounter > 0 || addCounter > 0) {
            // Whichever counter has the larger share remaining goes next, so duplicates are spread
            // through the block. Once one quota is spent, the other finishes the block.
            if (addCounter == 0 || (sampleCounter > 0 && sampleRatio >= addRatio)) {  // Keep the frame.
                output.put(input.get());
                if (channelCount == 2) {
                    output.put(input.get());
                }
                sampleCounter--;
                sampleRatio = ratio(sampleCounter, totalFrames);
            } else {    // Add extra frame, duplicate last sample.
                output.put(sampleAt(output, input, 1, channelCount));
                if (channelCount == 2) {
                    output.put(sampleAt(output, input, 2, channelCount));
                }
                addCounter--;
                addRatio = ratio(addCounter, numFramesAdd);
            }
        }
    }

    /**
     * Reading channelCount slots back from the write position lands on the same channel of the
     * previous frame: for stereo the first read gets its left sample and, after that put, the
     * second read gets its right.
     */
    private static short sampleAt(ShortBuffer output, ShortBuffer input, int channel, int channelCount) {
        return output.get(output.position() - channelCount);
    }

    private static float ratio(int numerator, int denominator) {
        return ((float) numerator / (float) denominator);
    }
}
