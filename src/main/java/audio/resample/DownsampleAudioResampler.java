package audio.resample;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * Drops evenly spaced frames so the output keeps roughly numFramesOutput/numFramesInput of them.
 * Only mono and stereo are supported.
 */
public class DownsampleAudioResampler implements AudioResampler {
    @Override
    public void resample(ShortBuffer input, int numFramesInput, ShortBuffer output, int numFramesOutput, int channelCount) {

        if (numFramesInput < numFramesOutput) {
            throw new IllegalArgumentException("Illegal use of DownsampleAudioResampler");
        }

        if (channelCount != 2 && channelCount != 1) {
            throw new IllegalArgumentException("Illegal use of DownsampleAudioResampler. Channels:" + channelCount);
        }

        // Works on the remaining input, not on numFramesInput. For example, 10 frames at 44100 to
        // 22050 keeps ceil(10 * 0.5) = 5 and drops 5.
        int totalFrames = input.remaining() / channelCount;
        int numFramesKeep = (int) Math.ceil((double) totalFrames * ((double) numFramesOutput / (double) numFramesInput));
        int numFramesDrop = totalFrames - numFramesKeep;

        // Both ratios start at 1, so the first frame is always kept.
        float keepRatio = ratio(numFramesKeep, numFramesKeep);
        float dropRatio = ratio(numFramesDrop, numFramesDrop);

        int keepCounter = numFramesKeep;
        int dropCounter = numFramesDrop;

        while (keepCounter > 0 || dropCounter > 0) {
            // The side with more of its quota left goes next, which spreads the drops evenly. With
            // the 5/5 example this alternates keep and drop. Once one quota is spent, the other
            // finishes the input.
            if (dropCounter == 0 || (keepCounter > 0 && keepRatio >= dropRatio)) {  // Keep the frame.
                output.put(input.get());
                if (channelCount == 2) {
                    output.put(input.get());
                }
                keepCounter--;
                keepRatio = ratio(keepCounter, numFramesKeep);
            } else {    // Drop the frame
                ((Buffer) input).position(input.position() + channelCount);
                dropCounter--;
                dropRatio = ratio(dropCounter, numFramesDrop);
            }
        }
    }

    /**
     * Returns NaN when both values are 0.
     */
    private static float ratio(int numerator, int denominator) {
        return ((float) numerator / (float) denominator);
    }
}
