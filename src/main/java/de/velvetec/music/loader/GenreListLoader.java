/*
 * Fills this LiveData with the genres matching the stored query arguments. The constructor fixes
 * the uri, and ContentQueryLoader registers an observer on it. load is then called on first
 * activation, on a change while observed, or on activation after a change arrived unobserved.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import de.velvetec.music.loader2.GenreListQuery;
import de.velvetec.music.media.Genre;

/**
 * Lists genres, where load runs GenreListQuery against the genres uri with the stored arguments.
 */
public final class GenreListLoader extends ContentQueryLoader<List<? extends Genre>> {

    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    public GenreListLoader(Context context, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        super(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    // Default-arguments constructor: each bit set in mask puts the default in place of its argument
    public GenreListLoader(Context context, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder, int mask, DefaultConstructorMarker marker) {
        // Example: mask 6 (2|4) sets projection and selection to null and keeps selectionArgs and
        // sortOrder. Bit 1 is never read.
        this(context, (mask & 2) != 0 ? null : projection, (mask & 4) != 0 ? null : selection,
            (mask & 8) != 0 ? null : selectionArgs, (mask & 16) != 0 ? null : sortOrder);
    }

    /**
     * THREAD_POOL_EXECUTOR runs each query task in parallel with others rather than in AsyncTask's
     * serial queue.
     */
    @Override
    public void load() {
        (new GenreListQuery((ContextLoader) this, this.getContentUri(),
            this.projection, this.selection, this.selectionArgs, this.sortOrder))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
