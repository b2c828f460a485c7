/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): the calls
 * ReconnectionServiceProxy relays to the remote reconnection service.
 * Not the real Cast framework.
 */
package cast.framework;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ReconnectionService extends IInterface {
    IBinder onBind(Intent intent) throws RemoteException;

    void onCreate() throws RemoteException;

    int onStartCommand(Intent intent, int flags, int startId) throws RemoteException;

    void onDestroy() throws RemoteException;
}
