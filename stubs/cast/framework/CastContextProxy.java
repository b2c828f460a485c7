/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): the proxy
 * CastContextStub returns for a remote binder. Each CastContext call goes to that binder as one
 * transaction under the ICastContext descriptor, as the proxies beside it do theirs.
 * Not the real Cast framework.
 */
package cast.framework;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class CastContextProxy extends com.google.android.gms.internal.cast.BaseProxy implements CastContext {
    CastContextProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.ICastContext");
    }

    // Codes: 1 extras, 2 discovery manager, 3 reconnection service, 4 set the session.
    @Override
    public Bundle getExtras() throws RemoteException {
        Parcel reply = transactAndReadReply(1, obtainRequest());
        Bundle extras = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return extras;
    }

    @Override
    public DiscoveryManager getDiscoveryManager() throws RemoteException {
        IBinder binder = readBinder(2);
        return binder == null ? null : new DiscoveryManagerProxy(binder);
    }

    @Override
    public SessionService getReconnectionService() throws RemoteException {
        IBinder binder = readBinder(3);
        return binder == null ? null : () -> binder;
    }

    @Override
    public void setCastSession(SessionBinder sessionBinder) throws RemoteException {
        Parcel data = obtainRequest();
        com.google.android.gms.internal.cast.ParcelHelper.writeStrongInterface(data, sessionBinder);
        transactAndReadException(4, data);
    }

    private IBinder readBinder(int code) throws RemoteException {
        Parcel reply = transactAndReadReply(code, obtainRequest());
        IBinder binder = reply.readStrongBinder();
        reply.recycle();
        return binder;
    }
}
