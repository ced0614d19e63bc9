/*
 * Passes each album list from another LiveData to a FavoriteAlbumQuery on the thread pool. Item
 * type 2 makes LiveDataLoader rerun it whenever the favourites uri for that type changes.
 */
package de.velvetec.music.loader;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import de.velvetec.music.loader2.FavoriteAlbumQuery;
import de.velvetec.music.media.Album;

public final class LiveAlbumLoader extends LiveDataLoader {

    public LiveAlbumLoader(Context context, LiveData<List<Album>> dependency) {
        super(context, dependency, 2L);
    }

    @Override
    public void onDataChanged(List data) {
        (new FavoriteAlbumQuery(this, data))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
