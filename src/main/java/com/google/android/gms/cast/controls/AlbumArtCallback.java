package com.google.android.gms.cast.controls;

import android.graphics.Bitmap;

import com.google.android.gms.cast.framework.media.ImagePicker;

/**
 * Stores the fetched bitmap as album art; a null bitmap also reaches the controller and clears
 * that image.
 */
final class AlbumArtCallback implements ImageFetchCallback {

    private MediaSessionController controller;

    AlbumArtCallback(MediaSessionController sessionController)  {
        controller = sessionController;
    }

    @Override
    public final void onBitmapFetched(Bitmap bitmap) {
        // Passes the bitmap through unchanged, tagged as the lock screen image rather than the
        // route dialog image of the letterboxing callback.
        MediaSessionController.setSessionImage(controller, bitmap, ImagePicker.IMAGE_TYPE_LOCK_SCREEN_BACKGROUND);
    }
}
