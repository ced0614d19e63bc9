/*
 * Looks up one album in the MediaStore albums table by its _id and turns the first matching row
 * into an Album. The URI, the '_id = ?' selection and its single argument are fixed at
 * construction and returned by the SingleCursorTask overrides, and readItem forwards to readAlbum.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Album;

import kotlin.jvm.internal.Intrinsics;

public final class AlbumByIdQuery extends SingleCursorTask {

    private final Uri uri;

    private final String selection;

    //selection args
    private final String[] selectionArgs;

    public AlbumByIdQuery(ContextLoader<Album> liveData, long albumId) {
        super(liveData);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        Intrinsics.checkExpressionValueIsNotNull(uri, "MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI");
        this.uri = uri;
        selection = "_id = ?";
        // The id is bound as a string argument rather than written into the selection, so albumId
        // 17 gives '_id = ?' with arguments {"17"}.
        selectionArgs = new String[]{String.valueOf(albumId)};
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public Album readAlbum(final Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        // An empty cursor (unknown id) gives no album, and nothing is delivered.
        if (!cursor.moveToFirst()) {
            return null;
        }
        return new Album(cursor);
    }

    @Override
    public Object readItem(final Cursor cursor) {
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
}
