package com.google.android.gms.b;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface bm extends IInterface {

    /**
     * Stub side of the IFetchBitmapTask binder interface; subclasses supply the two methods and
     * onTransact unmarshals calls to them.
     */
    public static abstract class a_2 extends pm implements bm {

        public static bm a(IBinder binder) {
            bm task;
            if (binder == null) {
                task = null;
            } else {
                // A same-process binder returns the local object, so calls skip parceling;
                // otherwise a proxy is wrapped around the remote binder.
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.cast.framework.media.internal.IFetchBitmapTask");
                if (localInterface instanceof bm) {
                    task = (bm) localInterface;
                } else {
                    task = new bn(binder);
                }
            }
            return task;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Base-class handling runs first and claims any code it recognises before the switch
            // sees it.
            if (zza(code, data, reply, flags)) {
                return true;
            }
            switch (code) {
                case 1:
                    // Code 1 reads a Uri, fetches the bitmap and writes the result after the
                    // no-exception marker.
                    Bitmap bitmap = a(pn.a(data, Uri.CREATOR));
                    reply.writeNoException();
                    pn.b(reply, bitmap);
                    return true;
                case 2:
                    a(com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Unknown codes return false so the binder framework reports the transaction as
                // unhandled.
                default:
                    return false;
            }
        }
    }

    Bitmap a(Uri uri) throws RemoteException;

    void a(com.google.android.gms.dynamic.IObjectWrapper progressPublisher) throws RemoteException;
}
