package com.google.android.gms.b;

import android.graphics.Bitmap;

/**
 * Puts a fetched image into bx's view. A failed fetch (null) leaves the view as it is.
 */
final class by implements bg {

    private final bx a;

    by(bx imageController) {
        a = imageController;
    }

    @Override
    public final void a(Bitmap bitmap) {
        if (bitmap != null) {
            a.a.setImageBitmap(bitmap);
        }
    }
}
