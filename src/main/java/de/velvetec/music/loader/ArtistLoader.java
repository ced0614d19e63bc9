/*
 * Fills this LiveData with one artist found by artistId. Changes under the external artists uri
 * make ContentQueryLoader call load again, which runs an ArtistByIdQuery on the thread pool.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import de.velvetec.music.loader2.ArtistByIdQuery;
import de.velvetec.music.media.Artist;

public final class ArtistLoader extends ContentQueryLoader<Artist> {

    private final long artistId;


    public ArtistLoader(Context context, long artistId) {
        super(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI);
        this.artistId = artistId;
    }

    @Override
    public void load() {
        new ArtistByIdQuery(this, this.artistId)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
