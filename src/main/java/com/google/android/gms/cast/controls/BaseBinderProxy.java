package com.google.android.gms.cast.controls;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the binder proxies in this package (FetchBitmapTaskProxy): holds the remote binder and
 * its interface descriptor and runs the transactions.
 */
public class BaseBinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseBinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A data parcel that starts with the interface token the stub checks. */
    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the call and returns the reply after its exception marker; the caller recycles it. */
    protected final Parcel transactForReply(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes a two-way call, so transact returns only once the reply is filled.
            remote.transact(code, data, reply, 0);
            // Rethrows an exception the stub wrote into the reply, so a remote failure surfaces
            // here.
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            // The caller never receives the reply on failure, so it is recycled here.
            reply.recycle();
            throw e;
        } finally {
            // The data parcel is recycled on every path; callers must not use it after this call.
            data.recycle();
        }
        return reply;
    }

    /** Sends a call that returns no value; a remote exception is still rethrown here. */
    protected final void transactNoResult(int code, Parcel data) throws RemoteException {
        transactForReply(code, data).recycle();
    }
}
