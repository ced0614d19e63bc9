/*
 * A binder stub that receives progress reports for a bitmap fetch and passes them to
 * publishProgress, which subclasses implement.
 */
package com.google.android.gms.cast.controls;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class FetchBitmapTaskProgressPublisherStub extends BaseBinderStub
        implements IFetchBitmapTaskProgressPublisher {

    public FetchBitmapTaskProgressPublisherStub() {
        attachInterface(this, "com.google.android.gms.cast.framework.media.internal.IFetchBitmapTaskProgressPublisher");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The base stub handles the transactions it recognises first, and only unhandled codes
        // reach the switch.
        if (handleBaseTransaction(code, data, reply, flags)) {
            return true;
        }

        switch (code) {
            case 1:
                // Java evaluates arguments left to right, so the first long written becomes the
                // first argument.
                publishProgress(data.readLong(), data.readLong());
                reply.writeNoException();
                return true;
            case 2:
                reply.writeNoException();
                // Code 2 replies with a fixed integer and makes no call into the subclass.
                reply.writeInt(11020208);
                return true;
            default:
                return false;
        }
    }
}
