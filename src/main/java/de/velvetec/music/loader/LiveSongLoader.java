/*
 * Passes each song list from another LiveData to a FavoriteSongQuery on the thread pool. Item type
 * 1 makes LiveDataLoader rerun it whenever the favourites uri for that type changes.
 */
package de.velvetec.music.loader;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import de.velvetec.music.loader2.FavoriteSongQuery;
import de.velvetec.music.media.Song;

public final class LiveSongLoader extends LiveDataLoader {

    public LiveSongLoader(Context context, LiveData<List<Song>> dependency) {
        super(context, dependency, 1L);
    }

    @Override
    public void onDataChanged(List data) {
        (new FavoriteSongQuery(this, data))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
