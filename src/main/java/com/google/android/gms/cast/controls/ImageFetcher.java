package com.google.android.gms.cast.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches one image at a time off the main thread and hands the bitmap (null on failure) to the
 * callback on the main thread. A new URI or a reset drops the result of the fetch before it.
 */
final class ImageFetcher {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageFetchCallback callback;
    private Uri uri;
    private int generation;

    ImageFetcher(Context context) {
        this.context = context;
    }

    /** Sets the callback that receives fetched bitmaps. */
    final void setCallback(ImageFetchCallback callback) {
        this.callback = callback;
    }

    /** Starts fetching uri unless it is the image already fetched or being fetched. */
    final void fetch(Uri uri) {
        // The last requested URI is skipped even when its fetch failed, until reset clears it.
        if (uri == null || uri.equals(this.uri)) {
            return;
        }
        this.uri = uri;
        // Each fetch takes a new generation, and a later fetch or reset drops older results.
        // Example: fetch A is 1 and fetch B is 2, so A's result sees 2 and is dropped.
        final int fetchGeneration = ++generation;
        new Thread(() -> {
            final Bitmap bitmap = decode(uri);
            mainHandler.post(() -> {
                if (fetchGeneration == generation && callback != null) {
                    callback.onBitmapFetched(bitmap);
                }
            });
        }, "image-fetch").start();
    }

    /** Forgets the current image; a fetch still running delivers nothing. */
    final void reset() {
        uri = null;
        generation++;
    }

    private Bitmap decode(Uri source) {
        String scheme = source.getScheme();
        try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                ? new URL(source.toString()).openStream()
                : context.getContentResolver().openInputStream(source)) {
            // A null stream, a failed connection or any decode error ends as a null bitmap, which
            // the callback still receives.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
