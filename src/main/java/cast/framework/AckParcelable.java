package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrying one boolean, written as field 2 inside a length-framed block.
 */
public final class AckParcelable extends parcelio.ParcelableBase {
    public static final Parcelable.Creator<AckParcelable> CREATOR = new AckParcelableCreator();
    private final boolean flag;

    AckParcelable(boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        boolean flag = this.flag;
        // The start position lets endWrite fill in the block length so readers can skip unknown
        // fields.
        int start = parcelio.ParcelWriter.beginWrite(parcel);
        parcelio.ParcelWriter.writeBoolean(parcel, 2, flag);
        parcelio.ParcelWriter.endWrite(parcel, start);
    }
}
