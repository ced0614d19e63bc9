/*
 * Keeps every query part the caller supplies (URI, projection, selection, arguments, sort order)
 * and hands each back unchanged through its getter. Rows are mapped through readRow, and each
 * Playlist has its members counted before it is returned.
 */
package de.velvetec.music.loader2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Playlist;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lists playlists at the supplied URI and counts each one's members with the observer's Context.
 */
public final class PlaylistListQuery extends ListCursorTask {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public PlaylistListQuery(ContextLoader<List<Playlist>> liveData, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(liveData);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    public Playlist readPlaylist(Cursor cursor) {
        // This method never moves the cursor, so it reads whatever row the cursor is on.
        Playlist playlist = new Playlist(cursor);
        // The Context is looked up again for every row. Once the loader or its Context has been
        // collected, that row throws NullPointerException instead of yielding a Playlist.
        ContextLoader liveData = (ContextLoader)this.getLiveDataRef().get();
        WeakReference contextRef = liveData != null ? liveData.getContextRef() : null;
        Context context = (Context)(contextRef != null ? contextRef.get() : null);
        if(context == null) {
            throw new NullPointerException();
        }

        playlist.countMembers(context);
        return playlist;
    }

    @Override
    public String getSelection() {
        return this.selection;
    }

    @Override
    public Object readRow(Cursor cursor) {
        return readPlaylist(cursor);
    }

    @Override
    public String[] getSelectionArgs() {
        return this.selectionArgs;
    }

    @Override
    public String[] getProjection() {
        return this.projection;
    }

    @Override
    public String getSortOrder() {
        return this.sortOrder;
    }
}
