/*
 * Lists favorite albums. FavoriteQuery points at the favorites table for audio type 2, the
 * selection repeats that type, and each row is resolved to an Album from the already loaded list.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;

import java.util.List;

import de.velvetec.music.loader.LiveAlbumLoader;
import de.velvetec.music.media.Album;

import kotlin.jvm.internal.Intrinsics;

public final class FavoriteAlbumQuery extends FavoriteQuery {

    private final String selection;

    private final String[] selectionArgs;

    public FavoriteAlbumQuery(final LiveAlbumLoader liveData, final List<Album> dependencyData) {
        super(liveData, dependencyData, 2L);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Intrinsics.checkParameterIsNotNull(dependencyData, "dependencyData");
        selection = "audio_type = ?";
        // This must stay equal to the 2L passed to the superclass, or the selection and the URI
        // would name different types.
        selectionArgs = new String[]{String.valueOf(2L)};
    }

    public Album findAlbum(final Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        for (Album item : (List<Album>) getItems()) {
            // A linear scan per row returns the first Album whose id equals the row's media_id. A
            // favorite whose album is not in the list yields null.
            if (item.getId() == cursor.getLong(cursor.getColumnIndex("media_id"))) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public Object readRow(final Cursor cursor) {
        return findAlbum(cursor);
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }
}
