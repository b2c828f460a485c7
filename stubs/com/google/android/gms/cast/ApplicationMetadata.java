/*
 * Stand-in for the Google Cast SDK's ApplicationMetadata (play-services-cast is not served): a
 * Parcelable that CastSessionProxy sends; the SDK reads none of its members. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

public class ApplicationMetadata implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no fields, unlike the Cast SDK class.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
