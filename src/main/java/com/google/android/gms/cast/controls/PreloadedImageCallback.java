package com.google.android.gms.cast.controls;

import android.graphics.Bitmap;

/**
 * Puts a fetched image into PreloadedItemImageController's view. A failed fetch (null) leaves the
 * view as it is.
 */
final class PreloadedImageCallback implements ImageFetchCallback {

    private final PreloadedItemImageController controller;

    PreloadedImageCallback(PreloadedItemImageController imageController) {
        controller = imageController;
    }

    @Override
    public final void onBitmapFetched(Bitmap bitmap) {
        if (bitmap != null) {
            // A failed fetch keeps the placeholder or the previous image in view.
            controller.view.setImageBitmap(bitmap);
        }
    }
}
