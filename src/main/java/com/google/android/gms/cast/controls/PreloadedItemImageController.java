/*
 * Shows the artwork of the queue item that the remote player has preloaded. It falls back to a
 * placeholder bitmap when there is no session, no preloaded item or no image URI. Connecting and
 * each status update both lead to updateImage, which picks a URI and starts a fetch. The result
 * comes back through the PreloadedImageCallback that is installed on connect and given this
 * controller, and the view field is package-visible for that path. Ending the session resets the
 * fetcher and puts the placeholder back.
 */
package com.google.android.gms.cast.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaUtils;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public final class PreloadedItemImageController extends UIController
{
    final ImageView view;
    private final Bitmap placeholder;
    private final ImageHints hints;
    private final ImagePicker picker;
    private final ImageFetcher imageFetcher;

    public PreloadedItemImageController(ImageView imageView, Context context, ImageHints imageHints, int placeholderResId) {
        view = imageView;
        hints = imageHints;
        // Decoded once here and reused for every fallback.
        placeholder = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
        CastContext castContext = CastContext.getSharedInstance(context);
        CastMediaOptions castMediaOptions = castContext.getCastOptions().getCastMediaOptions();
        // The picker stays null when no media options are configured, and updateImage then uses
        // the image at index 0 of the media.
        ImagePicker imagePicker = null;

        if (castMediaOptions != null)
            imagePicker = castMediaOptions.getImagePicker();

        picker = imagePicker;
        imageFetcher = new ImageFetcher(context.getApplicationContext());
    }

    private final void updateImage() {
        Uri uri = null;
        RemoteMediaClient client = getRemoteMediaClient();
        // Without a live session the placeholder is shown and no fetch starts.
        if ((client == null) || (!client.hasMediaSession())) {
            view.setImageBitmap(placeholder);
            return;
        }

        com.google.android.gms.cast.MediaQueueItem preloadedItem = client.getPreloadedItem();
        if (preloadedItem != null)
        {
            MediaInfo mediaInfo = preloadedItem.getMedia();
            if (mediaInfo != null)
            {
                if (picker != null)
                {
                    com.google.android.gms.common.images.WebImage image = picker.onPickImage(mediaInfo.getMetadata(), hints);
                    // A picker result without a URL also falls back to index 0, so the picker
                    // decides the image only when it returns a usable URL.
                    if ((image != null) && (image.getUrl() != null))
                    {
                        uri = image.getUrl();
                    }
                    else
                    {
                        uri = MediaUtils.getImageUri(mediaInfo, 0);
                    }
                }
                else
                {
                    uri = MediaUtils.getImageUri(mediaInfo, 0);
                }
            }
        }
        // Each call ends either by showing the placeholder at once or by starting a fetch whose
        // bitmap arrives later through the callback.
        if (uri == null)
            view.setImageBitmap(placeholder);
        else
            imageFetcher.fetch(uri);
    }

    @Override
    public final void onMediaStatusUpdated()
    {
        updateImage();
    }

    @Override
    public final void onSessionConnected(CastSession session)
    {
        super.onSessionConnected(session);
        // The callback is installed before updateImage so the fetch started there has somewhere to
        // deliver its bitmap, and the placeholder fills the view until then.
        imageFetcher.setCallback(new PreloadedImageCallback(this));
        view.setImageBitmap(placeholder);
        updateImage();
    }

    @Override
    public final void onSessionEnded()
    {
        // The fetcher is reset and the placeholder restored, so the ended session's image is not
        // left on screen.
        imageFetcher.reset();
        view.setImageBitmap(placeholder);
        super.onSessionEnded();
    }
}
