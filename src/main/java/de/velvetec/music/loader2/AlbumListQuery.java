/*
 * Passes a caller-chosen MediaStore query through to ListCursorTask and maps its rows to Album
 * objects. Only the loader and the URI are checked for null. Projection, selection, selection
 * arguments and sort order may be null and are returned unchanged by the getters.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import de.velvetec.music.loader.ContentQueryLoader;
import de.velvetec.music.media.Album;

import kotlin.jvm.internal.Intrinsics;

public final class AlbumListQuery extends ListCursorTask {

    private final Uri uri;

    private final String[] projection;

    private final String[] selectionArgs;

    private final String sortOrder;

    private final String selection;

    public AlbumListQuery(
            final ContentQueryLoader<List<Album>> liveData,
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder) {
        super(liveData);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Intrinsics.checkParameterIsNotNull(uri, "uri");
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

    public Album readAlbum(final Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        // Reads the row the cursor currently points at. Unlike AlbumByIdQuery.readAlbum it never
        // moves the cursor, so stepping through the rows is left to whatever calls readRow.
        return new Album(cursor);
    }

    @Override
    public Object readRow(final Cursor cursor) {
        return readAlbum(cursor);
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public String getSortOrder() {
        return sortOrder;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }
}
