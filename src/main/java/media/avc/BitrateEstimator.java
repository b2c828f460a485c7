/*
 * Rough bitrate estimates from frame size.
 */
package media.avc;

public abstract class BitrateEstimator {
    public static long estimateBitrate(int width, int height) {
        // 12 bits per pixel: 1280x720 gives 11,059,200.
        return (long) ((long) 16 * height * width * 0.75d);
    }

    public static long estimateBitrateWithBpp(int width, int height, int fps) {
        float bpp = width * 0.14f * height;
        // 0.14 bits per pixel per frame: 1280x720 at 30 fps gives about 3,870,720.
        return (long) (bpp * fps);
    }
}
