/*
 * Rebuilds an AckParcelable from a safe-parcel object by scanning its fields up to the object's
 * end and keeping the boolean found in field 2.
 */
package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AckParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays false when field 2 is absent; if field 2 appears more than once, the last value
        // read wins.
        boolean flag = false;
        // Only field 2 is read; any other field is skipped.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                flag = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // Fails if reading did not stop exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AckParcelable(flag);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AckParcelable[i];
    }
}
