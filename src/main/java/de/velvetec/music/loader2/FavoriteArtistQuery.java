/*
 * Lists favorite artists. FavoriteQuery points at the favorites table for audio type 3, the
 * selection repeats that type, and each row is resolved to an Artist from the already loaded list.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;

import java.util.List;

import de.velvetec.music.loader.LiveArtistLoader;
import de.velvetec.music.media.Artist;

import kotlin.jvm.internal.Intrinsics;

public final class FavoriteArtistQuery extends FavoriteQuery {

    private final String selection;

    private final String[] selectionArgs;

    public FavoriteArtistQuery(final LiveArtistLoader liveData, final List<Artist> dependencyData) {
        super(liveData, dependencyData, 3L);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Intrinsics.checkParameterIsNotNull(dependencyData, "dependencyData");
        selection = "audio_type = ?";
        // This must stay equal to the 3L passed to the superclass, or the selection and the URI
        // would name different types.
        selectionArgs = new String[]{String.valueOf(3L)};
    }

    @Override
    public String getSelection() {
        return selection;
    }

    public Artist findArtist(final Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        for (Artist item : (List<Artist>) getItems()) {
            // A linear scan per row returns the first Artist whose id equals the row's media_id. A
            // favorite whose artist is not in the list yields null.
            if (item.getId() == cursor.getLong(cursor.getColumnIndex("media_id"))) {
                return item;
            }
        }
        return null;
    }

    @Override
    public Object readRow(final Cursor cursor) {
        return findArtist(cursor);
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }
}
