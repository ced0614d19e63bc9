/*
 * Matches each row of the favorites query against the Song list handed in by the caller, turning
 * the row into the Song whose id equals its media_id column. The query is narrowed to audio_type =
 * 1, the same value passed to the superclass constructor.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;

import de.velvetec.music.loader.LiveSongLoader;
import de.velvetec.music.media.Song;

import java.util.Iterator;
import java.util.List;

/**
 * Filters the given songs down to those that have a favorites row with audio_type 1.
 */
public final class FavoriteSongQuery extends FavoriteQuery {
    private final String selection;
    private final String[] selectionArgs;

    public FavoriteSongQuery(LiveSongLoader liveData, List<Song> dependencyData) {
        super(liveData, dependencyData, 1L);

        this.selection = "audio_type = ?";
        this.selectionArgs = (new String[]{String.valueOf(1L)});
    }

    /**
     * Linear search through getItems() that returns the first Song whose id equals the row's
     * media_id, or null when none does, so a favorite whose song is absent from the list yields
     * null. Each row costs one full pass over the items in the worst case.
     */
    public Song findSong(Cursor cursor) {
        Iterable items = this.getItems();
        Iterator iterator = items.iterator();

        Object found;
        while(true) {
            if(iterator.hasNext()) {
                Object element;
                if(((Song)(element = iterator.next())).getId()
                        == cursor.getLong(cursor.getColumnIndex("media_id"))) {
                    found = element;
                    break;
                }
                continue;
            }

            found = null;
            break;
        }
        return (Song)found;
    }

    @Override
    public String getSelection() {
        return this.selection;
    }

    @Override
    public Object readRow(Cursor cursor) {
        return findSong(cursor);
    }

    @Override
    public String[] getSelectionArgs() {
        return this.selectionArgs;
    }
}
