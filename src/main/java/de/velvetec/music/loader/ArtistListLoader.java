/*
 * Fills this LiveData with the artists matching the stored query arguments, always against the
 * external artists uri. ContentQueryLoader watches that uri and calls load on activation without a
 * value, on a change while observed, or on activation after a missed change. load hands the
 * arguments to an ArtistListQuery.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import de.velvetec.music.loader2.ArtistListQuery;
import de.velvetec.music.media.Artist;

public final class ArtistListLoader extends ContentQueryLoader<List<? extends Artist>> {

    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;


    public ArtistListLoader(Context context, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        super(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI);
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    // Default-arguments constructor: each bit set in mask puts the default in place of its argument
    public ArtistListLoader(Context context, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder, int mask, DefaultConstructorMarker marker) {
        // Only bits 2 to 16 are read. For example, mask 24 (8|16) drops selectionArgs and
        // sortOrder to null. There is no uri bit, since the uri is fixed.
        this(context, (mask & 2) != 0 ? null : projection, (mask & 4) != 0 ? null : selection,
            (mask & 8) != 0 ? null : selectionArgs, (mask & 16) != 0 ? null : sortOrder);
    }

    @Override
    public void load() {
        // Runs on AsyncTask's thread pool, so overlapping loads are not queued behind each other.
        new ArtistListQuery((ContextLoader) this, this.getContentUri(),
            this.projection, this.selection, this.selectionArgs, this.sortOrder)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
