package com.google.android.gms.cast.controls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the binder stubs in this package (IFetchBitmapTask.Stub,
 * FetchBitmapTaskProgressPublisherStub): the stub is its own interface, and
 * {@link #handleBaseTransaction} takes the framework's own transactions before a stub's switch
 * sees the code.
 */
public class BaseBinderStub extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        // The stub is its own binder, so local callers get this object.
        return this;
    }

    /**
     * Codes above LAST_CALL_TRANSACTION (interface query, dump, ping ...) go to Binder and count as
     * handled; a call code checks the caller's interface token and is left to the stub.
     */
    protected boolean handleBaseTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // A token that differs from this stub's descriptor throws SecurityException, so such a
        // call never reaches the stub's switch.
        data.enforceInterface(getInterfaceDescriptor());
        return false;
    }
}
