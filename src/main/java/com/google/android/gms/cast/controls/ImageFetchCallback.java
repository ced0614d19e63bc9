package com.google.android.gms.cast.controls;

import android.graphics.Bitmap;

/**
 * Receives the bitmap an image fetch ({@link ImageFetcher}) produced; null when the fetch failed.
 */
interface ImageFetchCallback {
    /**
     * Called on the main thread, and only for the latest fetch.
     */
    void onBitmapFetched(Bitmap bitmap);
}
