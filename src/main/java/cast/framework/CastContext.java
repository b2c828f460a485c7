/*
 * Declares the binder interface for a cast context, which exposes extras, a discovery manager and
 * a reconnection service, and accepts the cast session.
 */
package cast.framework;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface CastContext extends IInterface {
    Bundle getExtras() throws RemoteException;

    DiscoveryManager getDiscoveryManager() throws RemoteException;

    SessionService getReconnectionService() throws RemoteException;

    void setCastSession(SessionBinder sessionBinder) throws RemoteException;
}
