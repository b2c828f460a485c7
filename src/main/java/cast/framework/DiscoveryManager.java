/*
 * Binder interface whose single call returns the routes wrapped in an IObjectWrapper.
 */
package cast.framework;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface DiscoveryManager extends IInterface {
    IObjectWrapper getRoutes() throws RemoteException;
}
