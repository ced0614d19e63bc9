/*
 * Passes each artist list from another LiveData to a FavoriteArtistQuery on the thread pool. Item
 * type 3 makes LiveDataLoader also rerun it whenever the favourites uri for that type changes.
 */
package de.velvetec.music.loader;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import de.velvetec.music.loader2.FavoriteArtistQuery;
import de.velvetec.music.media.Artist;

public final class LiveArtistLoader extends LiveDataLoader {

    public LiveArtistLoader(Context context, LiveData<List<Artist>> dependency) {
        super(context, dependency, 3L);
    }

    @Override
    public void onDataChanged(List data) {
        (new FavoriteArtistQuery(this, data))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
