package com.google.android.gms.b;

import android.graphics.Bitmap;

/**
 * Receives the bitmap an image fetch ({@link bf}) produced; null when the fetch failed.
 */
interface bg {
    void a(Bitmap bitmap);
}
