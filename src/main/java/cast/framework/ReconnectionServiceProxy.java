/*
 * Client-side proxy for IReconnectionService that forwards service lifecycle calls over binder
 * using codes 1 onCreate, 2 onStartCommand, 3 onBind and 4 onDestroy.
 */
package cast.framework;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ReconnectionServiceProxy extends com.google.android.gms.internal.cast.BaseProxy implements ReconnectionService {
    ReconnectionServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.IReconnectionService");
    }

    @Override
    public final IBinder onBind(Intent intent) throws RemoteException {
        Parcel data = obtainRequest();
        com.google.android.gms.internal.cast.ParcelHelper.writeTypedObject(data, intent);
        // The reply holds the binder returned by the remote onBind and is recycled right after
        // reading, so only the IBinder is kept.
        Parcel reply = transactAndReadReply(3, data);
        IBinder strongBinder = reply.readStrongBinder();
        reply.recycle();
        return strongBinder;
    }

    @Override
    public final void onCreate() throws RemoteException {
        // onCreate and onDestroy send an empty request and read no data back.
        transactAndReadException(1, obtainRequest());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) throws RemoteException {
        // The intent, flags and startId are written in that order, and the remote's int result is
        // read back from the reply.
        Parcel data = obtainRequest();
        com.google.android.gms.internal.cast.ParcelHelper.writeTypedObject(data, intent);
        data.writeInt(flags);
        data.writeInt(startId);
        Parcel reply = transactAndReadReply(2, data);
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final void onDestroy() throws RemoteException {
        transactAndReadException(4, obtainRequest());
    }
}
