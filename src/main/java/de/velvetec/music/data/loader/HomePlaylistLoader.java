package de.velvetec.music.data.loader;

import android.content.Context;
import android.os.AsyncTask;

import de.velvetec.music.database.StatisticsContract;
import de.velvetec.music.loader.ContentQueryLoader;
import de.velvetec.music.loader2.MediaLibraryLoader;
import de.velvetec.music.model.item.ContextualMediaItem;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Loads the items for one playlist id, querying against the statistics contract URI.
 */
public final class HomePlaylistLoader extends ContentQueryLoader<List<? extends ContextualMediaItem>> {

    private final long playlistId;

    /**
     * Holds no state; it exists only as a static holder.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public HomePlaylistLoader(Context context, long playlistId) {
        super(context, StatisticsContract.CONTENT_URI);
        this.playlistId = playlistId;
    }

    @Override
    public void load() {
        // The playlist id is fixed at construction, so a different playlist needs a new loader.
        new MediaLibraryLoader((ContentQueryLoader) this, this.playlistId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

}
