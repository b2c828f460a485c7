/*
 * Holds one int and writes it as a safe-parcel object under field id 2, which IntParcelableCreator
 * reads back.
 */
package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntParcelable> CREATOR = new IntParcelableCreator();
    private final int value;

    IntParcelable(int i) {
        this.value = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int value = this.value;
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field id 2 must match the id IntParcelableCreator reads, or the value is skipped and
        // comes back as 0.
        SafeParcelWriter.writeInt(parcel, 2, value);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
