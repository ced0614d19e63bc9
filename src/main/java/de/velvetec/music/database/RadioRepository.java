/*
 * Stores radio stations through the content resolver at the radio URI: it inserts them from a
 * station object or from loose fields, updates and deletes them by local _id, and finds a stored
 * station by its stream address. Both insert methods stamp added_date with the current time and
 * return the new row id; updateStation leaves added_date unchanged. The single instance is created
 * by the static block at class load and kept in INSTANCE.
 */
package de.velvetec.music.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContentResolverCompat;

import de.velvetec.music.api.RequestExecutor;
import de.velvetec.music.api.StationStreamKt;
import de.velvetec.music.radio.RadioStation;
import de.velvetec.music.radio.TaggedStation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RadioRepository {
    public static RadioRepository INSTANCE;

    /**
     * Matches the row by the station's id and overwrites name, description, image_path and
     * stream_url from title, artist, artwork path and URI; returns the count of rows changed, 0 if
     * no row has that id.
     */
    public final int updateStation(@NotNull Context context, @NotNull RadioStation station) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = RadioContract.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("name", station.getTitle());
        values.put("description", station.getArtist());
        // Only the path part of the artwork URI is stored, so its scheme and host are dropped.
        values.put("image_path", station.getArtworkUri().getPath());
        values.put("stream_url", station.getUri().toString());
        return contentResolver.update(contentUri, values, "_id = ?",
                new String[]{String.valueOf(station.getStationId())});
    }

    /**
     * Returns the new row id, parsed from the Uri that insert returns; added_date orders the saved
     * stations.
     */
    public final long insertStation(@NotNull Context context, @NotNull TaggedStation station) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = RadioContract.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("name", station.getName());
        values.put("description", station.getGenre());
        values.put("image_path", station.getImagePath());
        values.put("stream_url", StationStreamKt.getStreamUrl(station));
        values.put("added_date", System.currentTimeMillis());
        return ContentUris.parseId(contentResolver.insert(contentUri, values));
    }

    /**
     * Same row layout as insertStation, for callers that hold the values separately; imagePath may
     * be null and is then stored as SQL NULL.
     */
    public final long insertStationFields(@NotNull Context context, @NotNull String title,
                                          @NotNull String description,
                                          @Nullable String imagePath, @NotNull String streamUrl) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = RadioContract.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("name", title);
        values.put("description", description);
        values.put("image_path", imagePath);
        values.put("stream_url", streamUrl);
        values.put("added_date", System.currentTimeMillis());
        return ContentUris.parseId(contentResolver.insert(contentUri, values));
    }

    public final void deleteStation(@NotNull Context context, long stationId) {
        context.getContentResolver().delete(RadioContract.CONTENT_URI,
                "_id = ?", new String[]{String.valueOf(stationId)});
    }

    // Returns the local row id of the stored station with this stream, or -1 if none.
    public final long getStationIdByUrl(@NotNull Context context, long stationId) {
        // The URL searched for is the stream base joined to the numeric id with a slash, for
        // example base + "/" + 42, so it matches only rows whose stream_url was stored in that
        // exact form.
        Cursor cursor = ContentResolverCompat.query(context.getContentResolver(), RadioContract.CONTENT_URI,
                null,
                "stream_url = ?",
                new String[]{RequestExecutor.streamBase() + "/" + stationId},
                null, null);
        try {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getLong(cursor.getColumnIndex("_id"))
                    : -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static {
        new RadioRepository();
    }

    private RadioRepository() {
        INSTANCE = this;
    }
}
