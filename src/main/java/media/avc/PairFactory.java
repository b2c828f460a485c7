package media.avc;

public abstract class PairFactory {
    /**
     * Both elements of the pair are the same object.
     */
    public static final DlSpec singletonPair(Object item) {
        return pairOf(item, item);
    }

    public static final DlSpec pairOf(Object first, Object second) {
        return new PairImpl(first, second);
    }

    public static final LabeledPair createPair(Object first, Object second) {
        return new PairImpl(first, second);
    }
}
