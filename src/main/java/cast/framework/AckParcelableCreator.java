package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an AckParcelable; a missing field 2 leaves the flag false.
 */
public final class AckParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = parcelio.ParcelReader.beginRead(parcel);
        boolean flag = false;
        // Only field 2 is read; any other field is skipped.
        while (parcel.dataPosition() < end) {
            int header = parcelio.ParcelReader.readHeader(parcel);
            if (parcelio.ParcelReader.getFieldId(header) != 2) {
                parcelio.ParcelReader.skipField(parcel, header);
            } else {
                flag = parcelio.ParcelReader.readBoolean(parcel, header);
            }
        }
        parcelio.ParcelReader.endRead(parcel, end);
        return new AckParcelable(flag);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AckParcelable[i];
    }
}
