/*
 * Keeps a set of query arguments and a uri, and fills this LiveData with the matching albums.
 * ContentQueryLoader registers a content observer on the uri. It calls load when the loader turns
 * active with no value or with a pending change, and on a change while observed. load then starts
 * an AlbumListQuery with the stored arguments.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import de.velvetec.music.loader2.AlbumListQuery;
import de.velvetec.music.media.Album;

/**
 * Loads the albums at the given uri through an AlbumListQuery.
 */
public final class AlbumListLoader extends ContentQueryLoader<List<? extends Album>> {

    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;


    public AlbumListLoader(Context context, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder, Uri uri) {
        super(context, uri);
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    // Default-arguments constructor: each bit set in mask puts the default in place of its argument
    public AlbumListLoader(Context context, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder, Uri uri, int mask, DefaultConstructorMarker marker) {
        // Bit 1 (context) is never checked. Example: mask 34 (2|32) nulls projection and swaps in
        // the external albums uri, keeping selection, selectionArgs and sortOrder.
        this(context, (mask & 2) != 0 ? null : projection, (mask & 4) != 0 ? null : selection,
            (mask & 8) != 0 ? null : selectionArgs, (mask & 16) != 0 ? null : sortOrder,
            (mask & 32) != 0 ? MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI : uri);
    }

    @Override
    public void load() {
        // Using THREAD_POOL_EXECUTOR lets loads run in parallel instead of in AsyncTask's serial
        // default queue.
        new AlbumListQuery((ContentQueryLoader) this, this.getContentUri(),
            this.projection, this.selection, this.selectionArgs, this.sortOrder)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
