/*
 * Fills this LiveData with the playlists matching the stored query arguments, always against the
 * external playlists uri. ContentQueryLoader watches that uri and calls load on first activation,
 * on a change while observed, or on activation after an unobserved change. load hands the
 * arguments to a PlaylistListQuery.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import de.velvetec.music.loader2.PlaylistListQuery;
import de.velvetec.music.media.Playlist;

public final class PlaylistListLoader extends ContentQueryLoader<List<? extends Playlist>> {

    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;


    public PlaylistListLoader(Context context, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        super(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    // Default-arguments constructor: each bit set in mask puts the default in place of its argument
    public PlaylistListLoader(Context context, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, int mask, DefaultConstructorMarker marker) {
        // Example: mask 16 sets only sortOrder to null. Bit 1 is never read, and there is no uri
        // bit.
        this(context, (mask & 2) != 0 ? null : projection, (mask & 4) != 0 ? null : selection,
            (mask & 8) != 0 ? null : selectionArgs, (mask & 16) != 0 ? null : sortOrder);
    }

    @Override
    public void load() {
        // Runs on AsyncTask's thread pool, so several loads can proceed at once.
        new PlaylistListQuery((ContextLoader) this, this.getContentUri(),
            this.projection, this.selection, this.selectionArgs, this.sortOrder)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
