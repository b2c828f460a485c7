package app.util2;

public abstract class MediaMath {


    /**
     * Bit count of frameSizeSamples two-byte samples on every channel.
     */
    public static final int computeFrameBits(int channels, int frameSizeSamples) {
        // Example: 2 channels, 960 samples gives 960 * 2 * 2 * 8 = 30720 bits. The product is int
        // arithmetic, so very large inputs overflow silently.
        int result = frameSizeSamples
                *  channels
                * 2  //double
                *8;
        return result;
    }

    /**
     * Returns byteCount * 1,000,000 divided by (channels * 2 * sampleRate).
     */
    public static final long computeBitrate(int byteCount, int channels, int sampleRate) {
        // Widening to long before multiplying keeps byteCount * 1,000,000 from overflowing int.
        long fps = ((long)byteCount) *1_000_000L;
        // The divisor is still computed in int. Zero channels or a zero sampleRate throws
        // ArithmeticException. Example: 4000 bytes, 2 channels, 48000 Hz gives 4,000,000,000 /
        // 192,000 = 20833.
        long bitrate = fps/(channels*2*sampleRate);
        return bitrate;
    }

    /**
     * Byte count of minFrameBits two-byte samples on every channel.
     */
    public static final  int computeChannelBytes(int channels, int minFrameBits) {
        // Example: 3 channels and minFrameBits 100 give 3 * 200 = 600 bytes.
        int bytes =2*minFrameBits;
        int channelsBytes = channels*bytes;
        return channelsBytes;
    }

    /**
     * Same as {@link #computeBitrate(int, int, int)} with byteCount doubled.
     */
    public static final long computeScaledBitrate(int byteCount, int channels, int sampleRate) {
        // byteCount * 2 is int arithmetic and can overflow before the call widens it.
        return computeBitrate(byteCount*2, channels, sampleRate);
    }
}
