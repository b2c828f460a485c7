/*
 * Stand-in for the Google Cast SDK's parcel helper (play-services-cast is not served, and
 * basement's copy was shrunk): the members the binder copies in src/main/java/cast/framework call.
 * Not the real Cast SDK.
 */
package com.google.android.gms.internal.cast;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelHelper {
    /** Fails when the request holds more than its reader took. */
    public static void enforceNoDataAvail(Parcel parcel) {
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }

    /** Writes 1 and the parcelable, or 0 for null. */
    public static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    /** Writes the interface's binder, or null. */
    public static void writeStrongInterface(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
