/*
 * Queries the MediaStore playlists table for the one playlist with a given id and turns the first
 * matching row into a Playlist whose members are counted. The id is bound as a selection argument,
 * for example 42 as "42". The Context for counting comes from the loader, which the task reaches
 * through its weak live-data reference.
 */
package de.velvetec.music.loader2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Playlist;

import java.lang.ref.WeakReference;

public final class PlaylistByIdQuery extends SingleCursorTask {
    private final Uri uri;
    private final String selection;
    private final String[] selectionArgs;

    public PlaylistByIdQuery(ContextLoader<Playlist> liveData, long playlistId) {
        super(liveData);
        this.uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        this.selection = "_id = ?";
        this.selectionArgs = (new String[]{String.valueOf(playlistId)});
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    /**
     * Reads only the first row. When no playlist matches, moveToFirst is false and the Playlist is
     * not built.
     */
    public Playlist readPlaylist(Cursor cursor) {
        if(!cursor.moveToFirst()) {
            return null;
        }
        Playlist playlist = new Playlist(cursor);
        // The loader and its Context are both held weakly. If either has been collected, a
        // NullPointerException is thrown instead of returning the row.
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
    public Object readItem(Cursor cursor) {
        return readPlaylist(cursor);
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }

}
