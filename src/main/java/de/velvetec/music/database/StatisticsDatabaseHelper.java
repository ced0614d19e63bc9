/*
 * Opens the Statistics.db SQLite file at schema version 1 with one statistics table recording, per
 * media_id and audio_type, when it was last played and how many times. The SQL is kept in static
 * strings set at class load and read through the nested Queries object's private getters. Upgrades
 * and downgrades both drop the table and call onCreate, resetting all counts.
 */
package de.velvetec.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jetbrains.annotations.NotNull;

public final class StatisticsDatabaseHelper extends SQLiteOpenHelper {
    private static String createSql;
    public static final Queries queries;
    private static String dropSql;

    public StatisticsDatabaseHelper(@NotNull Context context) {
        super(context, "Statistics.db", null, 1);
    }

    @Override
    public void onCreate(@NotNull SQLiteDatabase db) {
        db.execSQL(queries.getCreateSql());
    }

    @Override
    public void onUpgrade(@NotNull SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(queries.getDropSql());
        this.onCreate(db);
    }

    @Override
    public void onDowngrade(@NotNull SQLiteDatabase db, int oldVersion, int newVersion) {
        this.onUpgrade(db, oldVersion, newVersion);
    }

    static {
        queries = new Queries();
        createSql =
                "CREATE TABLE statistics (_id INTEGER PRIMARY KEY, media_id INTEGER, audio_type INTEGER, last_played_date INTEGER, played_count INTEGER)";
        dropSql = "DROP TABLE IF EXISTS statistics";
    }

    public static final class Queries {
        private final String getCreateSql() {
            return createSql;
        }

        private final String getDropSql() {
            return dropSql;
        }

        private Queries() {
        }
    }
}
