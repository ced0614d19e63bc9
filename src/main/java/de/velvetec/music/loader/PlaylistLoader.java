/*
 * Fills this LiveData with one playlist found by playlistId. Changes under the external playlists
 * uri make ContentQueryLoader call load again, which runs a PlaylistByIdQuery on the thread pool.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import de.velvetec.music.loader2.PlaylistByIdQuery;
import de.velvetec.music.media.Playlist;

public final class PlaylistLoader extends ContentQueryLoader<Playlist> {

    private final long playlistId;


    public PlaylistLoader(Context context, long playlistId) {
        super(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
        this.playlistId = playlistId;
    }

    @Override
    public void load() {
        new PlaylistByIdQuery(this, this.playlistId)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
