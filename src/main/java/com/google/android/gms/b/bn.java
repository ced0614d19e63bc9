package com.google.android.gms.b;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client proxy for IFetchBitmapTask; transaction codes must match the switch in the stub.
 */
public final class bn extends pl implements bm {

    bn(IBinder binder) {
        super(binder, "com.google.android.gms.cast.framework.media.internal.IFetchBitmapTask");
    }

    @Override
    public final Bitmap a(Uri url) throws RemoteException {
        Parcel data = zzZ();
        pn.a(data, url);
        Parcel reply = zza(1, data);
        Bitmap bitmap = pn.a(reply, Bitmap.CREATOR);
        // The reply parcel is recycled only after the bitmap has been read out of it.
        reply.recycle();
        return bitmap;
    }

    @Override
    public final void a(com.google.android.gms.dynamic.IObjectWrapper progressPublisher) throws RemoteException {
        Parcel data = zzZ();
        pn.a(data, progressPublisher);
        // Code 2 goes through zzb and reads back no value, unlike code 1.
        zzb(2, data);
    }
}
