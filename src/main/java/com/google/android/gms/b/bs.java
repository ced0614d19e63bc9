package com.google.android.gms.b;

import android.graphics.Bitmap;

final class bs implements bg {

    private bq a;

    bs(bq notificationController)  {
        a = notificationController;
    }

    @Override
    public final void a(Bitmap bitmap) {
        // Passes the bitmap through unchanged, tagged with 3 rather than the 0 used by the
        // letterboxing callback.
        bq.access$1700(a, bitmap, 3);
    }
}
