package com.google.android.gms.b;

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

public final class bx extends UIController
{
    final ImageView a;
    private final Bitmap c;
    private final ImageHints b;
    private final ImagePicker d;
    private final bf e;

    public bx(ImageView imageView, Context context, ImageHints imageHints, int placeholderResId) {
        a = imageView;
        b = imageHints;
        // The placeholder is decoded once and shown whenever no image URI is available.
        c = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
        CastContext castContext = CastContext.getSharedInstance(context);
        CastMediaOptions castMediaOptions = castContext.getCastOptions().getCastMediaOptions();
        ImagePicker imagePicker = null;

        // Without media options there is no picker, and the first image of the media is used.
        if (castMediaOptions != null)
            imagePicker = castMediaOptions.getImagePicker();

        d = imagePicker;
        e = new bf(context.getApplicationContext());
    }

    private final void a() {
        Uri uri = null;
        RemoteMediaClient client = getRemoteMediaClient();
        if ((client == null) || (!client.hasMediaSession())) {
            a.setImageBitmap(c);
            return;
        }

        // The image is taken from the preloaded queue item, not the current one; with no preloaded
        // item the placeholder shows.
        com.google.android.gms.cast.MediaQueueItem preloadedItem = client.getPreloadedItem();
        if (preloadedItem != null)
        {
            MediaInfo mediaInfo = preloadedItem.getMedia();
            if (mediaInfo != null)
            {
                if (d != null)
                {
                    // A picker result is used only when it carries a URI; otherwise the first
                    // image is used.
                    com.google.android.gms.common.images.WebImage image = d.onPickImage(mediaInfo.getMetadata(), b);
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
        // A URI starts an asynchronous fetch through the loader; the callback registered at
        // connect delivers the bitmap.
        if (uri == null)
            a.setImageBitmap(c);
        else
            e.a(uri);
    }

    @Override
    public final void onMediaStatusUpdated()
    {
        a();
    }

    @Override
    public final void onSessionConnected(CastSession session)
    {
        super.onSessionConnected(session);
        // The callback is registered before the first refresh so a fetch started there is
        // delivered.
        e.a(new by(this));
        a.setImageBitmap(c);
        a();
    }

    @Override
    public final void onSessionEnded()
    {
        // Loader state is reset and the placeholder shown before the base class drops the session.
        e.a();
        a.setImageBitmap(c);
        super.onSessionEnded();
    }
}
