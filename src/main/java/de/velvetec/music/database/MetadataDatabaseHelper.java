/*
 * Opens the Metadata.db SQLite file at schema version 1 with one metadata table mapping a media_id
 * and a text type to a file path. Create and drop SQL are static strings filled in at class load
 * and read through the nested Queries object's private getters. Upgrades and downgrades both drop
 * the table and run onCreate again, discarding every stored row.
 */
package de.velvetec.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jetbrains.annotations.NotNull;

public final class MetadataDatabaseHelper extends SQLiteOpenHelper {
    private static String createSql;
    public static final Queries queries;
    private static String dropSql;

    public MetadataDatabaseHelper(@NotNull Context context) {
        super(context, "Metadata.db", null, 1);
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
                "CREATE TABLE metadata (_id INTEGER PRIMARY KEY, media_id INTEGER, type TEXT, path TEXT)";
        dropSql = "DROP TABLE IF EXISTS metadata";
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
