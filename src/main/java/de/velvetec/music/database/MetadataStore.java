/*
 * Reads and writes per-media file paths through the content resolver at the metadata URI, keyed by
 * the pair of media_id and type. saveMetadata calls hasMetadata first, so it updates the path of
 * an existing pair and inserts a full row otherwise. The single instance is created and stored in
 * INSTANCE by the static block at class load.
 */
package de.velvetec.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContentResolverCompat;

import org.jetbrains.annotations.NotNull;

public final class MetadataStore {
    public static MetadataStore INSTANCE;

    public final void saveMetadata(@NotNull Context context, long mediaId,
                                   @NotNull String path, @NotNull String itemType) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        // On the update branch only path is written, since the selection already fixes media_id
        // and type; the insert branch must add both keys so the new row can be found again.
        if (this.hasMetadata(context, mediaId, itemType)) {
            context.getContentResolver().update(MetadataContract.CONTENT_URI, values,
                    "media_id = ? AND type = ?", new String[]{String.valueOf(mediaId), itemType});
        } else {
            values.put("media_id", mediaId);
            values.put("type", itemType);
            context.getContentResolver().insert(MetadataContract.CONTENT_URI, values);
        }
    }

    /**
     * Removes every row of this type, whatever its media_id.
     */
    public final void deleteMetadataByType(@NotNull Context context, @NotNull String itemType) {
        context.getContentResolver().delete(MetadataContract.CONTENT_URI,
                "type = ?", new String[]{itemType});
    }

    public final boolean hasMetadata(@NotNull Context context, long mediaId,
                                     @NotNull String itemType) {
        Cursor cursor = null;
        try {
            cursor = ContentResolverCompat.query(context.getContentResolver(), MetadataContract.CONTENT_URI,
                    null, "media_id = ? AND type = ?",
                    new String[]{String.valueOf(mediaId), itemType}, null, null);
            // A null cursor and an empty result both count as no row.
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes the rows matching both media_id and type.
     */
    public final void deleteMetadata(@NotNull Context context, long mediaId,
                                     @NotNull String itemType) {
        context.getContentResolver().delete(MetadataContract.CONTENT_URI,
                "media_id = ? AND type = ?", new String[]{String.valueOf(mediaId), itemType});
    }

    @NotNull
    public final Uri getMetadataFileUri(@NotNull Context context, long mediaId,
                                        @NotNull String itemType) {
        Cursor cursor = null;
        Uri uri;
        try {
            cursor = ContentResolverCompat.query(context.getContentResolver(), MetadataContract.CONTENT_URI,
                    null, "media_id = ? AND type = ?",
                    new String[]{String.valueOf(mediaId), itemType}, null, null);
            if (cursor.moveToFirst()) {
                uri = Uri.parse("file://" + cursor.getString(cursor.getColumnIndex("path")));
            } else {
                uri = Uri.EMPTY;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    static {
        new MetadataStore();
    }

    private MetadataStore() {
        INSTANCE = this;
    }
}
