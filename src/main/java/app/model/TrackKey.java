/*
 * Groups an index, three nullable strings and a duration into an immutable value. Its equals and
 * hashCode cover all five fields, so it can serve as a map or set key.
 */
package app.model;

public final class TrackKey {

    public final int index;
    public final String descriptor;
    public final String title;
    public final String description;
    public final long duration;

    public TrackKey(int index, String descriptor, String title, String description, long duration) {
        this.index = index;
        this.descriptor = descriptor;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || TrackKey.class != o.getClass()) return false;

        TrackKey trackKey = (TrackKey) o;

        if (index != trackKey.index) return false;
        if (duration != trackKey.duration) return false;
        // Null strings compare equal only to null, so a missing descriptor matches another missing
        // descriptor.
        if (descriptor != null ? !descriptor.equals(trackKey.descriptor) : trackKey.descriptor != null)
            return false;
        if (title != null ? !title.equals(trackKey.title) : trackKey.title != null) return false;
        return description != null ? description.equals(trackKey.description) : trackKey.description == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31. For example, index 2 with
        // three null strings and duration 0 goes 2, 62, 1922, 59582, then 1847042.
        int result = index;
        result = (31 * result) + (descriptor != null ? descriptor.hashCode() : 0);
        result = (31 * result) + (title != null ? title.hashCode() : 0);
        result = (31 * result) + (description != null ? description.hashCode() : 0);
        // Folds the high 32 bits into the low ones, so durations differing only above 32 bits still
        // hash differently.
        result = (31 * result) + (int) (duration ^ (duration >>> 32));
        return result;
    }
}
