/*
 * Stores two ints by size rather than by order: (3, 7) and (7, 3) both give max 7, min 3.
 */
package app.media;

public class SortedPair {
    private final int max;
    private final int min;

    public SortedPair(int a, int b) {
        this.max = Math.max(a, b);
        this.min = Math.min(a, b);
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }
}
