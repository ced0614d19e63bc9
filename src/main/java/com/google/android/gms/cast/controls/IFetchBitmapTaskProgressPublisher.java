/*
 * Binder interface whose single method publishes progress as a current value out of a total.
 */
package com.google.android.gms.cast.controls;

import android.os.IInterface;

public interface IFetchBitmapTaskProgressPublisher extends IInterface {

    void publishProgress(long current, long total);
}
