/*
 * Holds one boolean and writes it as a safe-parcel object under field id 2, which
 * AckParcelableCreator reads back.
 */
package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AckParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AckParcelable> CREATOR = new AckParcelableCreator();
    private final boolean flag;

    AckParcelable(boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        boolean flag = this.flag;
        // The start position lets finishObjectHeader fill in the block length so readers can skip
        // unknown fields.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field id 2 must match the id AckParcelableCreator looks for, or the value is skipped and
        // reads back as false.
        SafeParcelWriter.writeBoolean(parcel, 2, flag);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
