package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrying one int, written as field 2 inside a length-framed block.
 */
public final class IntParcelable extends parcelio.ParcelableBase {
    public static final Parcelable.Creator<IntParcelable> CREATOR = new IntParcelableCreator();
    private final int value;

    IntParcelable(int i) {
        this.value = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int value = this.value;
        int start = parcelio.ParcelWriter.beginWrite(parcel);
        parcelio.ParcelWriter.writeInt(parcel, 2, value);
        parcelio.ParcelWriter.endWrite(parcel, start);
    }
}
