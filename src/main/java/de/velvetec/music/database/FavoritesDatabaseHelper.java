/*
 * Opens the Favorites.db SQLite file at schema version 1 and builds its single favorites table,
 * whose rows pair a media_id and audio_type with a favorized_date. The SQL lives in static strings
 * set when the class loads and is reached through the private getters of the nested Queries
 * object. Any version change, up or down, drops the table and recreates it, so stored rows are
 * lost.
 */
package de.velvetec.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jetbrains.annotations.NotNull;

public final class FavoritesDatabaseHelper extends SQLiteOpenHelper {
    private static String createSql;
    public static final Queries queries;
    private static String dropSql;

    public FavoritesDatabaseHelper(@NotNull Context context) {
        super(context, "Favorites.db", null, 1);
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
                "CREATE TABLE favorites (_id INTEGER PRIMARY KEY, media_id INTEGER, audio_type INTEGER, favorized_date INTEGER)";
        dropSql = "DROP TABLE IF EXISTS favorites";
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
