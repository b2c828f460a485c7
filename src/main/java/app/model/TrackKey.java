package app.model;

/**
 * Immutable value key; equality and hash cover all five fields, so it can serve as a map key.
 */
public final class TrackKey {

    public final int index;
    public final String language;
    public final String label;
    public final String codec;
    public final long bitrate;

    public TrackKey(int index, String language, String label, String codec, long bitrate) {
        this.index = index;
        this.language = language;
        this.label = label;
        this.codec = codec;
        this.bitrate = bitrate;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || TrackKey.class != o.getClass()) return false;

        TrackKey trackKey = (TrackKey) o;

        if (index != trackKey.index) return false;
        if (bitrate != trackKey.bitrate) return false;
        // Null strings compare equal only to null, so a missing language matches another missing
        // language.
        if (language != null ? !language.equals(trackKey.language) : trackKey.language != null)
            return false;
        if (label != null ? !label.equals(trackKey.label) : trackKey.label != null) return false;
        return codec != null ? codec.equals(trackKey.codec) : trackKey.codec == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash; fields equal under equals always give equal hashes.
        int result = index;
        result = (31 * result) + (language != null ? language.hashCode() : 0);
        result = (31 * result) + (label != null ? label.hashCode() : 0);
        result = (31 * result) + (codec != null ? codec.hashCode() : 0);
        // Folds the high 32 bits into the low ones, so bitrates differing only above 32 bits still
        // hash differently.
        result = (31 * result) + (int) (bitrate ^ (bitrate >>> 32));
        return result;
    }
}
