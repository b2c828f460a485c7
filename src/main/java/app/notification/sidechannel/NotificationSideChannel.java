package app.notification.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the notification side channel.
 */
public interface NotificationSideChannel extends IInterface {
    /**
     * The name of the interface, which is also the descriptor for the binder
     * instance.
     */
    String DESCRIPTOR = "android.support.v4.app.INotificationSideChannel";

    /**
     * Posts a notification from the given package with the given id and
     * tag.
     */
    void notify(String packageName, int id, String tag, Notification notification)
            throws RemoteException;

    /**
     * Writes a parcelable preceded by a flag telling whether it is present.
     */
    abstract class ParcelHelper {
        /**
         * Writes 1 then the object, or just 0 for null, so the reader can tell if a parcelable
         * follows.
         */
        private static void writeNullableParcelable(Parcel p, Parcelable value, int flags) {
            if (value != null) {
                p.writeInt(1);
                value.writeToParcel(p, flags);
            } else {
                p.writeInt(0);
            }
        }

    }

    /**
     * Base stub class for {@link NotificationSideChannel} binder interfaces.
     */
    abstract class NotificationSideChannelStub extends Binder implements NotificationSideChannel {

        /** Attaches the interface, so a caller in this process gets this object itself. */
        public NotificationSideChannelStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Reads a notify transaction in the order the proxy writes it and hands it on. */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String packageName = data.readString();
            int id = data.readInt();
            String tag = data.readString();
            notify(packageName, id, tag, data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null);
            return true;
        }

        /**
         * Returns the local object directly when the binder lives in this process, otherwise wraps
         * it in a proxy that marshals calls.
         */
        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(NotificationSideChannel.DESCRIPTOR);
            if (iface != null && iface instanceof NotificationSideChannel) {
                return (NotificationSideChannel) iface;
            } else {
                return new NotificationSideChannelProxy(binder);
            }
        }

        /**
         * Implementation of a NotificationSideChannel that forwards calls to
         * a remote {@link IBinder}.
         */
        private static class NotificationSideChannelProxy implements NotificationSideChannel {
            private IBinder remote;

            NotificationSideChannelProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The interface token must come first so the receiving stub can check the
                    // descriptor before reading arguments.
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Arguments are written in the order the receiving side reads them; changing
                    // the order breaks the call.
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    ParcelHelper.writeNullableParcelable(data, notification, 0);

                    // The first call transaction is notify; FLAG_ONEWAY makes the call asynchronous, so no
                    // reply parcel is passed and remote failures are not reported back.
                    remote.transact(FIRST_CALL_TRANSACTION, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
