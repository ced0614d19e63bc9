/*
 * Fills this LiveData with one genre by genreId. Changes under the external genres uri make
 * ContentQueryLoader reload it, and each load runs a GenreByIdQuery on the thread pool.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import de.velvetec.music.loader2.GenreByIdQuery;
import de.velvetec.music.media.Genre;

public final class GenreLoader extends ContentQueryLoader<Genre> {

    private final long genreId;


    public GenreLoader(Context context, long genreId) {
        super(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);
        this.genreId = genreId;
    }

    @Override
    public void load() {
        (new GenreByIdQuery(this, this.genreId))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
