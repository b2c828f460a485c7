package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an IntParcelable; a missing field 2 leaves the value 0.
 */
public final class IntParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = parcelio.ParcelReader.beginRead(parcel);
        int value = 0;
        // Only field 2 is read; any other field is skipped.
        while (parcel.dataPosition() < end) {
            int header = parcelio.ParcelReader.readHeader(parcel);
            if (parcelio.ParcelReader.getFieldId(header) != 2) {
                parcelio.ParcelReader.skipField(parcel, header);
            } else {
                value = parcelio.ParcelReader.readInt(parcel, header);
            }
        }
        parcelio.ParcelReader.endRead(parcel, end);
        return new IntParcelable(value);
    }

    @Override
    public final Object[] newArray(int i) {
        return new IntParcelable[i];
    }
}
