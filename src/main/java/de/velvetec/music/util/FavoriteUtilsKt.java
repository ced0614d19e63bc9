package de.velvetec.music.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.velvetec.music.database.FavoritesContract;
import de.velvetec.music.model.item.ContextualMediaItem;

import java.io.Closeable;

public final class FavoriteUtilsKt {
    /**
     * A row with this media_id counts as favourite; a null cursor means not favourite. The cursor
     * is closed on every path.
     */
    public static final <T extends ContextualMediaItem> boolean isFavorite(T item, Context context) throws Throwable {
        Closeable closeable = (Closeable) android.support.v4.content.ContentResolverCompat.query(context.getContentResolver(), FavoritesContract.CONTENT_URI, null, "media_id = ?", new String[]{String.valueOf(item.getId())}, null, null);
        boolean found;
        try {
            Cursor query = (Cursor) closeable;
            found = query != null && query.moveToFirst();
        } catch (Exception exception) {
            // close quietly and rethrow the original failure
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception closeException) {
                }
            }
            throw exception;
        } catch (Throwable throwable) {
            if (closeable != null) {
                // A failure in close here would replace the original throwable.
                closeable.close();
            }
            throw throwable;
        }
        if (closeable != null) {
            closeable.close();
        }
        return found;
    }

    /**
     * Returns the requested state rather than the outcome. Writes only when the stored state
     * differs, so repeated calls neither insert duplicates nor delete twice.
     */
    public static final <T extends ContextualMediaItem> boolean setFavorite(T item, Context context, boolean favorite) throws Throwable {
        if (isFavorite(item, context) != favorite) {
            if (favorite) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("audio_type", Long.valueOf(item.getAudioType()));
                contentValues.put("media_id", Long.valueOf(item.getId()));
                // favorized_date is in epoch milliseconds.
                contentValues.put("favorized_date", Long.valueOf(System.currentTimeMillis()));
                context.getContentResolver().insert(FavoritesContract.CONTENT_URI, contentValues);
            } else {
                context.getContentResolver().delete(FavoritesContract.CONTENT_URI, "media_id = ?", new String[]{String.valueOf(item.getId())});
            }
        }
        return favorite;
    }
}
