/*
 * Letterboxes a fetched bitmap into a 16:9 frame of the same width and hands it to the media
 * session controller as the route dialog background; a failed fetch passes null instead.
 */
package com.google.android.gms.cast.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.android.gms.cast.framework.media.ImagePicker;

final class DisplayIconCallback implements ImageFetchCallback {

    private MediaSessionController controller;

    DisplayIconCallback(MediaSessionController sessionController)  {
        controller = sessionController;
    }

    @Override
    public final void onBitmapFetched(Bitmap bitmap) {
        Bitmap letterboxed = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Center the bitmap vertically in a 16:9 canvas of the same width.
            int targetHeight = (int)(width * 9.0f / 16.0f + 0.5f);
            // The division is done on integers before the float conversion, so an odd difference
            // drops half a pixel.
            float top = (targetHeight - height) / 2;
            RectF destination = new RectF(0.0f, top, width, height + top);
            letterboxed = Bitmap.createBitmap(width, targetHeight, bitmap.getConfig());
            new Canvas(letterboxed).drawBitmap(bitmap, null, destination, null);
        }
        MediaSessionController.setSessionImage(controller, letterboxed, ImagePicker.IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND);
    }
}
