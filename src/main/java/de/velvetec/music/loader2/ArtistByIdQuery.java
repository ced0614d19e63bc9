/*
 * Looks up one artist in the MediaStore artists table by _id, builds an Artist from the first row,
 * and has it fetch its metadata with the loader's Context before returning it. The loader is
 * reached through getLiveDataRef and holds the Context in a weak reference, so either may be gone
 * by the time the cursor is read.
 */
package de.velvetec.music.loader2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Artist;

import kotlin.jvm.internal.Intrinsics;

public final class ArtistByIdQuery extends SingleCursorTask {

    private final Uri uri;

    private final String selection;

    private final String[] selectionArgs;

    public ArtistByIdQuery(final ContextLoader<Artist> liveData, long artistId) {
        super(liveData);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        Intrinsics.checkExpressionValueIsNotNull(uri, "MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI");
        this.uri = uri;
        selection = "_id = ?";
        selectionArgs = new String[]{String.valueOf(artistId)};
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * An id with no row gives no artist, and nothing is delivered.
     */
    public Artist readArtist(final Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        if (!cursor.moveToFirst()) {
            return null;
        }
        Artist artist = new Artist(cursor);
        ContextLoader<Artist> loader = (ContextLoader) getLiveDataRef().get();
        Context context = null;
        if (loader != null) {
            WeakReference<Context> contextWeakReference = loader.getContextRef();
            if (contextWeakReference != null) {
                context = contextWeakReference.get();
            }
        }
        // If either reference has been cleared, throwNpe throws a NullPointerException. A found
        // artist is therefore never returned without its metadata fetch having been attempted.
        if (context == null) {
            Intrinsics.throwNpe();
        }
        // This runs only after a row was found; an unknown id returns before any Context is
        // needed.
        artist.fetchMetadata(context);
        return artist;
    }

    @Override
    public Object readItem(final Cursor cursor) {
        return readArtist(cursor);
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
