/*
 * Client-side proxy that turns each CastSession call into a binder transaction on the remote
 * ICastSession. Each method obtains a request parcel from the base class, writes its arguments in
 * parameter order, and sends the parcel with transactAndReadException under a code fixed per
 * method. None of the calls returns data.
 */
package cast.framework;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public final class CastSessionProxy extends com.google.android.gms.internal.cast.BaseProxy implements CastSession {
    /**
     * Transaction codes must match the receiving side: 1 onResume, 2 onStopReason, 3
     * onSessionConnected, 4 onLaunchRequest, 5 onSessionError, 6 onMuteChanged.
     */
    CastSessionProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.ICastSession");
    }

    @Override
    public final void onStopReason(int i) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeInt(i);
        transactAndReadException(2, data);
    }

    @Override
    public final void onSessionError(int i) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeInt(i);
        transactAndReadException(5, data);
    }

    @Override
    public final void onMuteChanged(boolean flag, int i) throws RemoteException {
        Parcel data = obtainRequest();
        // The boolean goes over the wire as an int, 1 for true and 0 for false, and is written
        // before the int argument, so the receiver must read them in that order.
        data.writeInt(flag ? 1 : 0);
        data.writeInt(i);
        transactAndReadException(6, data);
    }

    @Override
    public final void onLaunchRequest(ApplicationMetadata launchInfo, String str, String str2, boolean flag) throws RemoteException {
        Parcel data = obtainRequest();
        // The metadata is written first, then both strings, then the flag as 1 or 0, and the
        // receiver reads them in that same order.
        com.google.android.gms.internal.cast.ParcelHelper.writeTypedObject(data, launchInfo);
        data.writeString(str);
        data.writeString(str2);
        data.writeInt(flag ? 1 : 0);
        transactAndReadException(4, data);
    }

    @Override
    public final void onSessionConnected(ConnectionResult connectionInfo) throws RemoteException {
        Parcel data = obtainRequest();
        com.google.android.gms.internal.cast.ParcelHelper.writeTypedObject(data, connectionInfo);
        transactAndReadException(3, data);
    }

    @Override
    public final void onResume(Bundle bundle) throws RemoteException {
        Parcel data = obtainRequest();
        com.google.android.gms.internal.cast.ParcelHelper.writeTypedObject(data, bundle);
        transactAndReadException(1, data);
    }
}
