/*
 * Looks up one genre in the MediaStore genres table by _id, builds a Genre from the first row, and
 * has it count its members with the loader's Context before returning it. The Context is reached
 * through getLiveDataRef and the loader's weak reference, and either may be empty when the cursor
 * is read.
 */
package de.velvetec.music.loader2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Genre;

import kotlin.jvm.internal.Intrinsics;

public final class GenreByIdQuery extends SingleCursorTask {

    private final Uri uri;

    private final String selection;

    private final String[] selectionArgs;

    public GenreByIdQuery(final ContextLoader<Genre> liveData, long genreId) {
        super(liveData);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        Intrinsics.checkExpressionValueIsNotNull(uri, "MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI");
        this.uri = uri;
        selection = "_id = ?";
        // The id is bound as a string, so genreId 5 gives arguments {"5"} for '_id = ?'.
        selectionArgs = new String[]{String.valueOf(genreId)};
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public Genre readGenre(final Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        // Same as for albums: an empty cursor gives no genre.
        if (!cursor.moveToFirst()) {
            return null;
        }
        Genre genre = new Genre(cursor);
        ContextLoader<Genre> loader = (ContextLoader) getLiveDataRef().get();
        Context context = null;
        if (loader != null) {
            WeakReference<Context> contextWeakReference = loader.getContextRef();
            if (contextWeakReference != null) {
                context = contextWeakReference.get();
            }
        }
        // A cleared loader or Context throws a NullPointerException here instead of returning a
        // genre without its member count.
        if (context == null) {
            Intrinsics.throwNpe();
        }
        // Counting happens only once a row exists; an unknown id returns before any Context is
        // needed.
        genre.countMembers(context);
        return genre;
    }

    @Override
    public Object readItem(final Cursor cursor) {
        return readGenre(cursor);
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
