/*
 * Reads and changes whether a media item is a favourite, using the content provider at
 * FavoritesContract.CONTENT_URI with rows keyed by media_id. setFavorite calls isFavorite first
 * and only inserts or deletes when the stored state differs from the one requested.
 */
package de.velvetec.music.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContentResolverCompat;

import de.velvetec.music.database.FavoritesContract;
import de.velvetec.music.model.item.ContextualMediaItem;

public final class FavoriteUtilsKt {
    public static final <T extends ContextualMediaItem> boolean isFavorite(T item, Context context) throws Throwable {
        Cursor cursor = ContentResolverCompat.query(context.getContentResolver(), FavoritesContract.CONTENT_URI, null, "media_id = ?", new String[]{String.valueOf(item.getId())}, null, null);
        boolean found;
        try {
            // Any matching row counts as a favourite, and a null cursor counts as not a favourite.
            found = cursor != null && cursor.moveToFirst();
        } catch (Exception exception) {
            // close quietly and rethrow the original failure
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception closeException) {
                }
            }
            // Close failures are swallowed here, so the caller sees the exception from the query
            // rather than one from closing.
            throw exception;
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }

    public static final <T extends ContextualMediaItem> boolean setFavorite(T item, Context context, boolean favorite) throws Throwable {
        // Checking first prevents a second row for a media id that is already stored; when the
        // state already matches, nothing is written.
        if (isFavorite(item, context) != favorite) {
            if (favorite) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("audio_type", item.getAudioType());
                contentValues.put("media_id", item.getId());
                // The favourite time is saved as wall-clock milliseconds.
                contentValues.put("favorized_date", System.currentTimeMillis());
                context.getContentResolver().insert(FavoritesContract.CONTENT_URI, contentValues);
            } else {
                context.getContentResolver().delete(FavoritesContract.CONTENT_URI, "media_id = ?", new String[]{String.valueOf(item.getId())});
            }
        }
        // This returns the requested state, not a value read back, so it does not show whether the
        // provider actually changed a row.
        return favorite;
    }
}
