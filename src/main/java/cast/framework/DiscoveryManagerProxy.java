/*
 * Client-side proxy for IDiscoveryManager that sends getRoutes as transaction 5 with an empty
 * request.
 */
package cast.framework;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class DiscoveryManagerProxy extends com.google.android.gms.internal.cast.BaseProxy implements DiscoveryManager {
    DiscoveryManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.IDiscoveryManager");
    }

    @Override
    public final IObjectWrapper getRoutes() throws RemoteException {
        Parcel reply = transactAndReadReply(5, obtainRequest());
        // The reply carries a strong binder that is wrapped as an IObjectWrapper; the reply parcel
        // is recycled only after it has been read.
        IObjectWrapper routes = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return routes;
    }
}
