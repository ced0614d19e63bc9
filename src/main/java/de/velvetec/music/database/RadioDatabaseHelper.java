/*
 * Opens the Radio.db SQLite file at schema version 1 with one radio table holding each saved
 * station's name, description, stream_url, image_path and added_date. The SQL is held in static
 * strings set at class load and read via the nested Queries object's private getters. Any version
 * change, up or down, drops the table and recreates it, so saved stations do not survive it.
 */
package de.velvetec.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jetbrains.annotations.NotNull;

public final class RadioDatabaseHelper extends SQLiteOpenHelper {
    private static String createSql;
    public static final Queries queries;
    private static String dropSql;

    public RadioDatabaseHelper(@NotNull Context context) {
        super(context, "Radio.db", null, 1);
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
                "CREATE TABLE radio (_id INTEGER PRIMARY KEY, name TEXT, description TEXT, stream_url TEXT, image_path TEXT, added_date INTEGER)";
        dropSql = "DROP TABLE IF EXISTS radio";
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
