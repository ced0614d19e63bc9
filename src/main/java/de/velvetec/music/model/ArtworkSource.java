package de.velvetec.music.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

public interface ArtworkSource {
    Bitmap loadArtwork(Context context);

    void showArtwork(ImageView target);

    public static final class ArtworkDefaults
    {
        /**
         * Default body for showArtwork: it checks target for null and draws nothing.
         */
        public static void showArtwork(ArtworkSource $this, ImageView target) {
            Intrinsics.checkParameterIsNotNull(target, "target");
        }
    }
}
