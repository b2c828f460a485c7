/*
 * Counts claims per block of 20 positions from 1 to limit, returning the block index and its
 * running count; getCounts exposes the live array.
 */
package app.playback.session;

import android.util.Pair;

public class CoverageTracker {

    private final int limit;
    private final int[] counts;

    public CoverageTracker(int limit) {
        this.limit = limit;
        // One counter per block of 20 positions.
        int buckets = limit / 20;
        counts = new int[buckets + (limit % 20 == 0 ? 0 : 1)];
    }

    public Pair claimSlot(int position) {
        if (position < 1 || position > limit)
            throw new IllegalArgumentException("Invalid position: " + position);
        // Positions 1 to 20 fall in bucket 0, 21 to 40 in bucket 1.
        int bucket = (position - 1) / 20;
        counts[bucket]++;
        return Pair.create(bucket, counts[bucket]);
    }

    public int[] getCounts() {
        return counts;
    }
}
