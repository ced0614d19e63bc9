/*
 * Loads song lists from a content URI with a projection, selection, selection arguments and sort
 * order that the loader holds. Each load() passes them, together with getContentUri(), to a
 * SongListQuery run on AsyncTask's shared thread pool. The second constructor replaces omitted
 * arguments with defaults.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import de.velvetec.music.loader2.SongListQuery;
import de.velvetec.music.media.Song;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Loads tracks by handing the stored query parts to a SongListQuery on the shared thread
 * pool.
 */
public final class TrackLoader extends ContentQueryLoader<List<? extends Song>> {

    /**
     * These query parts are kept for every later load(), and null values are passed on to the
     * query as they are.
     */
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    public TrackLoader(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder, Uri contentUri) {
        super(context, contentUri);

        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    // Default-arguments constructor: every bit set in the mask replaces the matching argument by its default
    public TrackLoader(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder, Uri contentUri, int mask, DefaultConstructorMarker marker) {
        // Bit 1, which would stand for the context, is never checked, so the context is always
        // passed as given. For example, mask 34 (2 + 32) gives a null projection and
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI but keeps the given selection, selectionArgs
        // and sortOrder; mask 62 gives defaults for all five.
        this(context, (mask & 2) != 0 ? null : projection, (mask & 4) != 0 ? null : selection, (mask & 8) != 0 ? null : selectionArgs, (mask & 16) != 0 ? null : sortOrder, (mask & 32) != 0 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : contentUri);
    }

    @Override
    public void load() {
        new SongListQuery((ContextLoader) this, getContentUri(), projection, selection, selectionArgs, sortOrder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

}
