/*
 * Declares the callback side of a cast session binder, covering launch requests with app metadata,
 * mute changes, resume with a bundle, connection results, errors and stop reasons.
 * CastSessionProxy sends each call under its own transaction code.
 */
package cast.framework;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public interface CastSession extends IInterface {
    void onLaunchRequest(ApplicationMetadata launchInfo, String str, String str2, boolean flag) throws RemoteException;

    void onMuteChanged(boolean flag, int i) throws RemoteException;

    void onResume(Bundle bundle) throws RemoteException;

    void onSessionConnected(ConnectionResult connectionInfo) throws RemoteException;

    void onSessionError(int i) throws RemoteException;

    void onStopReason(int i) throws RemoteException;
}
