/*
 * Receiving side of ICastStateListener: dispatchTransaction maps each transaction code to getState
 * or onStateChanged and writes their results into the reply.
 */
package cast.framework;

import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class CastStateListenerStub extends com.google.android.gms.internal.cast.BaseStub implements CastStateListener {
    public CastStateListenerStub() {
        super("com.google.android.gms.cast.framework.ICastStateListener");
    }

    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel reply, int flags) {
        if (i == 1) {
            IObjectWrapper state = getState();
            // The no-exception marker must precede the interface so the reply has the layout the
            // caller reads.
            reply.writeNoException();
            com.google.android.gms.internal.cast.ParcelHelper.writeStrongInterface(reply, state);
        } else if (i == 2) {
            int newState = parcel.readInt();
            com.google.android.gms.internal.cast.ParcelHelper.enforceNoDataAvail(parcel);
            onStateChanged(newState);
            reply.writeNoException();
        } else {
            if (i != 3) {
                return false;
            }
            // Transaction 3 replies with a fixed value.
            reply.writeNoException();
            reply.writeInt(12451000);
        }
        return true;
    }
}
