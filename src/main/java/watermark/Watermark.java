package watermark;

/**
 * A text overlay that the licence response asks the app to draw over the video: the text, its
 * ARGB colour, alpha, size, how often it moves (ms), how many moves to skip, and its position.
 */
public class Watermark {
    /**
     * Immutable once built. x and y stay as text, unparsed.
     */
    public final String text;
    public final int color;
    public final double alpha;
    public final int size;
    /**
     * The time between moves, in milliseconds.
     */
    public final int interval;
    public final int skip;
    public final String x;
    public final String y;

    public Watermark(String text, int color, double alpha, int size, int interval, int skip,
                     String x, String y) {
        this.text = text;
        this.color = color;
        this.alpha = alpha;
        this.size = size;
        this.interval = interval;
        this.skip = skip;
        this.x = x;
        this.y = y;
    }
}
