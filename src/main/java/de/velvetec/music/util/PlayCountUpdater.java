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
     * Bumps the play count of the item's statistics row on a new started thread and returns that
     * thread, so callers never block on the content provider.
     */
    public static final Thread updatePlayCountAsync(final ContextualMediaItem $receiver,
                                                    final Context context) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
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
                        Cursor c = null;
                        try {
                            // A failed query only logs and leaves count at zero, which then sends
                            // the code down the insert path.
                            c = ContentResolverCompat.query(context.getContentResolver(),
                                StatisticsContract.CONTENT_URI,
                                new String[]{ "played_count" },
                                "media_id = ?",
                                new String[]{ String.valueOf($receiver.getId()) }, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (c != null) {
                            try {
                                // No matching row keeps count at zero; only the first row is read
                                // if several match.
                                if (c.moveToFirst())
                                    count = c.getInt(c
                                        .getColumnIndex("played_count"));
                            } finally {
                                // Closed in finally so a failed column read still releases the
                                // cursor.
                                c.close();
                            }
                        }

                        ContentValues values = new ContentValues();
                        values.put("played_count", count + 1);
                        values.put("last_played_date",
                            System.currentTimeMillis());

                        // Zero means no row was found, so a new row is inserted with the id and
                        // audio type; otherwise the existing row is updated, e.g. 4 becomes 5. A
                        // row that stores zero also takes the insert path.
                        if (count == 0) {
                            values.put("media_id", $receiver.getId());
                            values.put("audio_type",
                                $receiver.getAudioType());
                            context.getContentResolver().insert(StatisticsContract.CONTENT_URI, values);
                        } else {
                            context.getContentResolver().update(StatisticsContract.CONTENT_URI,
                                 values, "media_id = ?",
                                 new String[]{ String.valueOf($receiver.getId()) });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

}
