/*
 * Builds kotlin.Pair values; pairOf and createPair do the same thing, and singletonPair puts one
 * item in both slots.
 */
package media.avc;

import kotlin.Pair;

public abstract class PairFactory {
    public static final Pair singletonPair(Object item) {
        return pairOf(item, item);
    }

    public static final Pair pairOf(Object first, Object second) {
        return new Pair(first, second);
    }

    public static final Pair createPair(Object first, Object second) {
        return new Pair(first, second);
    }
}
