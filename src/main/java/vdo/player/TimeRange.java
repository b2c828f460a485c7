/*
 * A parcelable start and end pair with an enabled flag, for passing ranges between Android
 * components.
 */
package vdo.player;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeRange implements Parcelable {
    public static final Parcelable.Creator<TimeRange> CREATOR = new Parcelable.Creator<TimeRange>() {
        @Override
        public TimeRange createFromParcel(Parcel parcel) {
            return new TimeRange(parcel);
        }

        @Override
        public TimeRange[] newArray(int size) {
            return new TimeRange[size];
        }
    };
    public final long start;
    public final long end;
    public boolean enabled;

    /**
     * The no-argument range is 0 to 0 and disabled.
     */
    public TimeRange() {
        start = 0L;
        end = 0L;
        enabled = false;
    }

    /**
     * Any range given explicitly starts out enabled; start and end are stored unchecked.
     */
    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
        enabled = true;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: start, end, then the flag as
     * one byte.
     */
    protected TimeRange(Parcel parcel) {
        start = parcel.readLong();
        end = parcel.readLong();
        enabled = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(start);
        parcel.writeLong(end);
        // The flag goes into one byte, 1 or 0, because a Parcel is written here without a boolean
        // field.
        parcel.writeByte((byte) (enabled ? 1 : 0));
    }
}
