package player.ui;

/** How far a viewer has gone with the player's controls, in rising order. */
public enum Priority {
    DEFAULT,
    CLICK,
    SEARCH,
    SEEK;

    /** Below zero when {@code other} is a further step than this one; a missing step is none. */
    public int compareRank(Priority other) {
        // A null other ranks below everything and gives 1. SEEK against CLICK gives 1.
        return other == null ? 1 : Integer.compare(ordinal(), other.ordinal());
    }
}
