package app.media;

public enum TrackStatus {
    ABSENT,

    REMOVING,

    PASS_THROUGH,

    COMPRESSING;

    /**
     * Is the track present in the output?
     * @return true if the track is present in the output, false if removed
     */
    public boolean isActive() {
        // Only the two states that leave the track in the output count as active; REMOVING is
        // already treated as gone.
        switch (this) {
            case PASS_THROUGH:
            case COMPRESSING:
                return true;
            case REMOVING:
            case ABSENT:
                return false;
        }
        // Reached only if a constant is added without a case above, since the switch has no
        // default.
        throw new RuntimeException("Unexpected track status: " + this);
    }
}
