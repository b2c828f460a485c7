/*
 * Keeps two ints both as given and, through SortedPair, as max and min: (5, 2) gives first 5,
 * second 2, max 5, min 2.
 */
package app.media;

public class OriginalOrderPair extends SortedPair {
    private final int first;
    private final int second;

    public OriginalOrderPair(int a, int b) {
        super(a, b);
        this.first = a;
        this.second = b;
    }

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }
}
