package cast.framework;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

/**
 * Client-side proxy that marshals CastSession calls into binder transactions under the
 * ICastSession descriptor.
 */
public final class CastSessionProxy extends com.google.android.gms.internal.cast.a_2 implements CastSession {
    CastSessionProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.ICastSession");
    }

    @Override
    public final void onStopReason(int i) throws RemoteException {
        // Transaction codes must match the remote stub: 1 resume, 2 stop reason, 3 connected, 4
        // launch, 5 error, 6 mute.
        Parcel data = q0();
        data.writeInt(i);
        I0(2, data);
    }

    @Override
    public final void onSessionError(int i) throws RemoteException {
        Parcel data = q0();
        data.writeInt(i);
        I0(5, data);
    }

    @Override
    public final void onMuteChanged(boolean flag, int i) throws RemoteException {
        Parcel data = q0();
        // The read value is discarded.
        int ignored = com.google.android.gms.internal.cast.r0_2.b;
        // Booleans travel as int 1 or 0.
        data.writeInt(flag ? 1 : 0);
        data.writeInt(i);
        I0(6, data);
    }

    @Override
    public final void onLaunchRequest(ApplicationMetadata launchInfo, String str, String str2, boolean flag) throws RemoteException {
        Parcel data = q0();
        // Parcelables are written through the shared helper so the remote side can read them in
        // the same order as the strings that follow.
        com.google.android.gms.internal.cast.r0_2.c(data, launchInfo);
        data.writeString(str);
        data.writeString(str2);
        data.writeInt(flag ? 1 : 0);
        I0(4, data);
    }

    @Override
    public final void onSessionConnected(ConnectionResult connectionInfo) throws RemoteException {
        Parcel data = q0();
        com.google.android.gms.internal.cast.r0_2.c(data, connectionInfo);
        I0(3, data);
    }

    @Override
    public final void onResume(Bundle bundle) throws RemoteException {
        Parcel data = q0();
        com.google.android.gms.internal.cast.r0_2.c(data, bundle);
        I0(1, data);
    }
}
