/*
 * A binder interface for a remote task that fetches a bitmap for a URI and accepts a wrapped
 * progress publisher. The nested Stub turns incoming transaction codes 1 and 2 into calls on these
 * two methods. asInterface gives callers either the local object or a FetchBitmapTaskProxy that
 * wraps the binder.
 */
package com.google.android.gms.cast.controls;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFetchBitmapTask extends IInterface {

    public static abstract class Stub extends BaseBinderStub implements IFetchBitmapTask {

        /**
         * Returns null for a null binder. When the binder's local interface already implements
         * this type, that object is returned directly and calls skip parceling.
         */
        public static IFetchBitmapTask asInterface(IBinder binder) {
            IFetchBitmapTask task;
            if (binder == null) {
                task = null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.cast.framework.media.internal.IFetchBitmapTask");
                if (localInterface instanceof IFetchBitmapTask) {
                    task = (IFetchBitmapTask) localInterface;
                } else {
                    task = new FetchBitmapTaskProxy(binder);
                }
            }
            return task;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (handleBaseTransaction(code, data, reply, flags)) {
                return true;
            }
            switch (code) {
                case 1:
                    // The URI is read with the Uri creator. The no-exception header is written
                    // before the bitmap because the caller reads that header before the result.
                    Bitmap bitmap = fetchBitmap(BinderParcels.readParcelable(data, Uri.CREATOR));
                    reply.writeNoException();
                    BinderParcels.writeReturnValue(reply, bitmap);
                    return true;
                case 2:
                    // The publisher arrives as a strong binder and is converted to an
                    // IObjectWrapper before it is handed on.
                    setProgressPublisher(com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return false;
            }
        }
    }

    Bitmap fetchBitmap(Uri uri) throws RemoteException;

    void setProgressPublisher(com.google.android.gms.dynamic.IObjectWrapper progressPublisher) throws RemoteException;
}
