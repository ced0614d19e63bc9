/*
 * Fills this LiveData with one album looked up by albumId. The external albums uri is only watched
 * for changes, which through ContentQueryLoader trigger load, and each load starts an
 * AlbumByIdQuery on the thread pool.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import de.velvetec.music.loader2.AlbumByIdQuery;
import de.velvetec.music.media.Album;

public final class AlbumLoader extends ContentQueryLoader<Album> {

    private final long albumId;

    public AlbumLoader(Context context, long albumId) {
        super(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        this.albumId = albumId;
    }

    @Override
    public void load() {
        new AlbumByIdQuery(this, this.albumId)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
