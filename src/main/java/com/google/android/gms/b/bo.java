package com.google.android.gms.b;

import android.os.IInterface;

public interface bo extends IInterface {

    /**
     * Reports fetch progress as a current amount out of a total.
     */
    void a(long current, long total);
}
