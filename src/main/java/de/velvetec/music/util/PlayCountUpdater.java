/*
 * Increments an item's play count in the statistics table on a background thread. It reads
 * played_count for the item's id, then inserts a new row or updates the existing one with the
 * count plus one and the current time. Exceptions are printed and not rethrown.
 */
package de.velvetec.music.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContentResolverCompat;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import de.velvetec.music.database.StatisticsContract;
import de.velvetec.music.model.item.ContextualMediaItem;

public final class PlayCountUpdater {

    /**
     * Checks both arguments for null before starting, then returns the already started thread,
     * which callers may join.
     */
    public static final Thread updatePlayCountAsync(final ContextualMediaItem item,
                                                    final Context context) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(context, "context");

        // Started right away on a non-daemon thread with default priority
        return ThreadsKt.thread(true, false, null, null, -1,
            new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    updateCount();
                    return Unit.INSTANCE;
                }

                public final void updateCount() {
                    try {
                        int count = 0;
                        Cursor cursor = null;
                        try {
                            // A failed query leaves cursor null, so count stays 0 and the insert
                            // branch follows.
                            cursor = ContentResolverCompat.query(context.getContentResolver(),
                                StatisticsContract.CONTENT_URI,
                                new String[]{ "played_count" },
                                "media_id = ?",
                                new String[]{ String.valueOf(item.getId()) }, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cursor != null) {
                            try {
                                // Only the first row is read. With no row, count stays 0.
                                if (cursor.moveToFirst())
                                    count = cursor.getInt(cursor
                                        .getColumnIndex("played_count"));
                            } finally {
                                cursor.close();
                            }
                        }

                        ContentValues values = new ContentValues();
                        // Example: a stored count of 4 becomes 5, while a missing row gives 0, so
                        // 1 is written.
                        values.put("played_count", count + 1);
                        values.put("last_played_date",
                            System.currentTimeMillis());

                        // A count of 0 (no row, a failed query, or a stored 0) takes the insert
                        // path and adds media_id and audio_type. Any other count updates the row
                        // matched by media_id.
                        if (count == 0) {
                            values.put("media_id", item.getId());
                            values.put("audio_type",
                                item.getAudioType());
                            context.getContentResolver().insert(StatisticsContract.CONTENT_URI, values);
                        } else {
                            context.getContentResolver().update(StatisticsContract.CONTENT_URI,
                                 values, "media_id = ?",
                                 new String[]{ String.valueOf(item.getId()) });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

}
