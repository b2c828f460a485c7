/*
 * Stand-in for the Google Cast SDK's binder proxy base (play-services-cast is not served, and
 * basement's copy was shrunk to fixed codes): the members the proxies in src/main/java/cast/framework
 * call. Not the real Cast SDK.
 */
package com.google.android.gms.internal.cast;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A request that starts with the interface token. */
    protected final Parcel obtainRequest() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the request and returns the reply, its exception read; the caller recycles it. */
    protected final Parcel transactAndReadReply(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
        }
        return reply;
    }

    /** Sends the request and reads the reply's exception. */
    protected final void transactAndReadException(int code, Parcel data) throws RemoteException {
        transactAndReadReply(code, data).recycle();
    }
}
