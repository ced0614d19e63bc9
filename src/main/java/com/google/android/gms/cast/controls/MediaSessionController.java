package com.google.android.gms.cast.controls;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Media session of a cast session: MediaSessionCallback turns the session's buttons into
 * togglePlayback on the remote player {@link #remoteMediaClient}, and DisplayIconCallback and
 * AlbumArtCallback hand it the images fetched for the session's metadata.
 */
final class MediaSessionController {

    /**
     * Package-visible so MediaSessionCallback can call togglePlayback on it.
     */
    final RemoteMediaClient remoteMediaClient;
    private final MediaSessionCompat session;

    MediaSessionController(RemoteMediaClient remoteMediaClient, MediaSessionCompat session) {
        this.remoteMediaClient = remoteMediaClient;
        this.session = session;
    }

    /**
     * Puts an image into the session's metadata by its ImagePicker type: the 16:9 media route dialog
     * image (0, from DisplayIconCallback) is the display icon, the lock screen image (3, from
     * AlbumArtCallback) the album art. A null bitmap clears that image; other types are ignored.
     */
    static void setSessionImage(MediaSessionController controller, Bitmap bitmap, int imageType) {
        String key;
        if (imageType == ImagePicker.IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND) {
            key = MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON;
        } else if (imageType == ImagePicker.IMAGE_TYPE_LOCK_SCREEN_BACKGROUND) {
            key = MediaMetadataCompat.METADATA_KEY_ALBUM_ART;
        } else {
            return;
        }
        // The current metadata is copied into the builder, so other keys survive and only this
        // image changes.
        MediaMetadataCompat current = controller.session.getController().getMetadata();
        // With no metadata yet, the builder starts empty and the result holds only this image.
        MediaMetadataCompat.Builder builder = current == null
                ? new MediaMetadataCompat.Builder() : new MediaMetadataCompat.Builder(current);
        controller.session.setMetadata(builder.putBitmap(key, bitmap).build());
    }
}
