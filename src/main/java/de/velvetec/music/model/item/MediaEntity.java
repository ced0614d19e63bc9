package de.velvetec.music.model.item;

import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;

import de.velvetec.music.model.ArtworkSource;
import de.velvetec.music.model.MetadataProvider;
import de.velvetec.music.util2.AppUtils;

public abstract interface MediaEntity extends ArtworkSource, MetadataProvider
{
	public static final MediaEntityCompanion COMPANION = new MediaEntityCompanion(null);
	public abstract String getTitle();

	public abstract String getArtist();

	public abstract String getAlbumName();

	public abstract Long getDuration();

	public abstract Uri getUri();

	public abstract Uri getArtworkUri();

	public abstract String getDisplayName();

    public static final class MediaEntityDefaults {
        /**
         * A null duration is formatted as zero.
         */
        public static String formatDuration(MediaEntity $this) {
            AppUtils appUtils = AppUtils.INSTANCE;
            Long duration = $this.getDuration();

            return appUtils.formatDuration(duration != null ? duration : 0L, true);
        }
    }

    /**
     * Holds no state; the public constructor takes a marker that is ignored.
     */
    public static final class MediaEntityCompanion {
        private MediaEntityCompanion() {
        }

        public MediaEntityCompanion(DefaultConstructorMarker marker) {
        }
    }
}
