/*
 * Client side of a remote bitmap-fetch interface. Each call opens a parcel with the interface
 * token, writes its one argument and sends a numbered transaction through BaseBinderProxy. A fetch
 * then reads a flagged, possibly null Bitmap from the reply and recycles the reply.
 */
package com.google.android.gms.cast.controls;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class FetchBitmapTaskProxy extends BaseBinderProxy implements IFetchBitmapTask {

    FetchBitmapTaskProxy(IBinder binder) {
        // This must match the descriptor the remote stub enforces, or the stub rejects every call.
        super(binder, "com.google.android.gms.cast.framework.media.internal.IFetchBitmapTask");
    }

    @Override
    public final Bitmap fetchBitmap(Uri url) throws RemoteException {
        Parcel data = obtainData();
        BinderParcels.writeParcelable(data, url);
        Parcel reply = transactForReply(1, data);
        Bitmap bitmap = BinderParcels.readParcelable(reply, Bitmap.CREATOR);
        reply.recycle();
        return bitmap;
    }

    @Override
    public final void setProgressPublisher(com.google.android.gms.dynamic.IObjectWrapper progressPublisher) throws RemoteException {
        Parcel data = obtainData();
        BinderParcels.writeInterface(data, progressPublisher);
        // Code 2 goes through transactNoResult and reads back no value, unlike code 1.
        transactNoResult(2, data);
    }
}
