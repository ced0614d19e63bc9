package de.velvetec.music.data.loader;

import android.content.Context;
import android.os.AsyncTask;

import de.velvetec.music.database.StatisticsContract;
import de.velvetec.music.loader.ContentQueryLoader;
import de.velvetec.music.loader2.MediaLibraryLoader;
import de.velvetec.music.model.item.ContextualMediaItem;

import java.util.List;

/**
 * Loads the played items in one sort order, querying against the statistics contract URI.
 */
public final class HomePlaylistLoader extends ContentQueryLoader<List<? extends ContextualMediaItem>> {

    private final long sortKey;

    public HomePlaylistLoader(Context context, long sortKey) {
        super(context, StatisticsContract.CONTENT_URI);
        this.sortKey = sortKey;
    }

    /**
     * Each call starts a new task on the shared pool rather than AsyncTask's serial default, so it
     * does not wait behind other tasks.
     */
    @Override
    public void load() {
        // The sort key is fixed at construction, so a different order needs a new loader.
        new MediaLibraryLoader((ContentQueryLoader) this, this.sortKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

}
