package cast.framework;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface that returns the routes as a remote object.
 */
public interface DiscoveryManager extends IInterface {
    remote.RemoteObject getRoutes() throws RemoteException;
}
