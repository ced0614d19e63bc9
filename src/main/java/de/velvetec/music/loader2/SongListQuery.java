/*
 * Lists the rows at a caller-chosen URI as Song objects, passing the constructor's projection,
 * selection, arguments and sort order straight through to the inherited query.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;
import android.net.Uri;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Song;

import java.util.List;

public final class SongListQuery extends ListCursorTask {
    /**
     * Fixed at construction and possibly null, which the resolver treats as all columns, no filter
     * or the default order.
     */
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public SongListQuery(ContextLoader<List<Song>> liveData, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(liveData);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * Each row becomes a new Song built from the cursor's current position; it never returns null,
     * so ListCursorTask keeps every row and the list is as long as the cursor.
     */
    public Song readSong(Cursor cursor) {
        return new Song(cursor);
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public Object readRow(Cursor cursor) {
        return readSong(cursor);
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public String getSortOrder() {
        return sortOrder;
    }


}
