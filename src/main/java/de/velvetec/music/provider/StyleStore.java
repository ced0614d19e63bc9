/*
 * Serves four SQLite databases through one content provider, picking the database and the table
 * from the request URI. Each of query, insert, bulkInsert, update and delete resolves its target
 * through resolveDatabase, does its SQLiteDatabase work on the table named by the matched path and
 * then notifies observers of the request URI; query instead attaches that URI to its cursor. The
 * helpers are created in onCreate and closed in shutdown, and before onCreate a matched URI or
 * shutdown throws. For an unmatched URI no database is touched, and the result falls back to 0,
 * row id 0 or null.
 */
package de.velvetec.music.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import de.velvetec.music.database.FavoritesDatabaseHelper;
import de.velvetec.music.database.MetadataDatabaseHelper;
import de.velvetec.music.database.RadioDatabaseHelper;
import de.velvetec.music.database.StatisticsDatabaseHelper;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class StyleStore extends ContentProvider {

    /**
     * Not final, but CONTENT_URI and URI_MATCHER are built from it once in the static block, so
     * assigning it later changes neither.
     */
    public static String          AUTHORITY = "music.provider.example";
    public static final Uri         CONTENT_URI;
    public static final UriMatcher  URI_MATCHER;

    public StyleStore() {
    }

    /**
     * Maps the matcher code to a helper and a table name; all four favorites paths give code 1, so
     * "favorites/songs" and "favorites/albums" reach the same favorites table. Unmatched URIs
     * return null, and a helper still unset before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private final Pair<SQLiteOpenHelper, String> resolveDatabase(Uri uri) {
        switch(URI_MATCHER.match(uri)) {
            case 1:
                if (this.favoritesDatabaseOpenHelper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favoritesDatabaseOpenHelper");
                }
                return new Pair<>(this.favoritesDatabaseOpenHelper, "favorites");
            case 2:
                if (this.statisticsDatabaseOpenHelper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statisticsDatabaseOpenHelper");
                }
                return new Pair<>(this.statisticsDatabaseOpenHelper, "statistics");
            case 3:
                if (this.radioDatabaseOpenHelper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("radioDatabaseOpenHelper");
                }
                return new Pair<>(this.radioDatabaseOpenHelper, "radio");
            case 4:
                if (this.metadataDatabaseOpenHelper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("metadataDatabaseOpenHelper");
                }
                return new Pair<>(this.metadataDatabaseOpenHelper, "metadata");
            default:
                return null;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Intrinsics.checkParameterIsNotNull(values, "values");
        // An unmatched URI inserts nothing, yet the method still notifies and returns
        // the number of rows written, here 0.
        Pair<SQLiteOpenHelper, String> target = this.resolveDatabase(uri);
        SQLiteDatabase database;
        if (target != null) {
            SQLiteOpenHelper openHelper = target.getFirst();
            database = openHelper != null ? openHelper.getWritableDatabase() : null;
        } else {
            database = null;
        }

        if (database != null) {
            // All inserts share one transaction that is committed once after the loop; a row whose
            // insert returns -1 is skipped and not counted while the others still commit, so five
            // values with one failure return 4.
            database.beginTransaction();
        }

        int count = values.length;
        int inserted = 0;

        for(int index = 0; index < count; ++index) {
            ContentValues value = values[index];
            if (database != null) {
                if (database.insert(target.getSecond(), "null", value) != -1) {
                    inserted++;
                }
            }
        }

        if (database != null) {
            database.setTransactionSuccessful();
        }

        if (database != null) {
            database.endTransaction();
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        Pair<SQLiteOpenHelper, String> target = this.resolveDatabase(uri);
        SQLiteDatabase database;

        if (target != null) {
            SQLiteOpenHelper openHelper = target.getFirst();
            database = openHelper != null ? openHelper.getWritableDatabase() : null;
        } else {
            database = null;
        }

        Integer deletedCount = null;
        if (database != null) {
            deletedCount = Integer.valueOf(database.delete(target.getSecond(), selection, selectionArgs));
        }
        this.getContext().getContentResolver().notifyChange(uri, null);

        // An unmatched URI leaves the count null and returns 0, after observers have still been
        // notified.
        return deletedCount != null ? deletedCount.intValue() : 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Pair<SQLiteOpenHelper, String> target = this.resolveDatabase(uri);

        SQLiteDatabase database;
        if (target != null) {
            SQLiteOpenHelper openHelper = target.getFirst();
            database = openHelper != null ? openHelper.getWritableDatabase() : null;
        } else {
            database = null;
        }

        Long rowId = null;
        if (database != null) {
            // SQLiteDatabase.insert returns -1 on failure, so a failed insert yields a URI ending
            // in -1.
            rowId = Long.valueOf(database.insert(target.getSecond(), "null", values));
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        // An unmatched URI falls back to id 0; row 42 becomes CONTENT_URI followed by 42, without
        // the table path.
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId != null ? rowId.longValue() : 0L);
        Intrinsics.checkExpressionValueIsNotNull(rowUri, "ContentUris.withAppended\u2026CONTENT_URI, rowId ?: 0L)");

        return rowUri;
    }

    @Override
    public boolean onCreate() {

        // Only builds the four helpers; each opens its database lazily on the first
        // getReadableDatabase or getWritableDatabase call. Returning true marks the provider as
        // loaded.
        Context context = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");

        this.favoritesDatabaseOpenHelper = new FavoritesDatabaseHelper(context);
        context = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");

        this.statisticsDatabaseOpenHelper = new StatisticsDatabaseHelper(context);
        context = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");

        this.radioDatabaseOpenHelper = new RadioDatabaseHelper(context);
        context = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");

        this.metadataDatabaseOpenHelper = new MetadataDatabaseHelper(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Pair<SQLiteOpenHelper, String> target = this.resolveDatabase(uri);
        Cursor cursor = null;

        try  {
            SQLiteDatabase database;
            if (target != null) {
                SQLiteOpenHelper openHelper = target.getFirst();
                // Queries use the readable database, unlike the write paths.
                database = openHelper != null ? openHelper.getReadableDatabase() : null;
            } else {
                database = null;
            }

            cursor = database != null ? database.query(target.getSecond(), projection, selection, selectionArgs, null, null, sortOrder) : null;
            if (cursor == null) {
                return cursor;
            } else {
                // Registering the request URI lets the notifyChange calls that writes make on that
                // same URI reach observers of this cursor.
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            }
        } catch (Exception e) {
            // Any exception while opening or querying closes a cursor already produced and returns
            // null instead of propagating; an unmatched URI also returns null.
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    @Override
    public void shutdown() {
        // Closes all four helpers after the base shutdown; each check throws
        // UninitializedPropertyAccessException if onCreate never set that helper.
        super.shutdown();
        FavoritesDatabaseHelper favoritesHelper = this.favoritesDatabaseOpenHelper;
        if (favoritesHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("favoritesDatabaseOpenHelper");
        }

        favoritesHelper.close();
        StatisticsDatabaseHelper statisticsHelper = this.statisticsDatabaseOpenHelper;
        if (statisticsHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statisticsDatabaseOpenHelper");
        }

        statisticsHelper.close();
        RadioDatabaseHelper radioHelper = this.radioDatabaseOpenHelper;
        if (radioHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("radioDatabaseOpenHelper");
        }

        radioHelper.close();
        MetadataDatabaseHelper metadataHelper = this.metadataDatabaseOpenHelper;
        if (metadataHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("metadataDatabaseOpenHelper");
        }

        metadataHelper.close();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        Pair<SQLiteOpenHelper, String> target = this.resolveDatabase(uri);
        SQLiteDatabase database;

        if (target != null) {
            SQLiteOpenHelper openHelper = target.getFirst();
            database = openHelper != null ? openHelper.getWritableDatabase() : null;
        } else {
            database = null;
        }

        Integer updatedCount = null;

        if (database != null) {
            // Same shape as delete: the rows affected, or 0 for an unmatched URI.
            updatedCount = Integer.valueOf(database.update(target.getSecond(), values, selection, selectionArgs));
        }

        this.getContext().getContentResolver().notifyChange(uri, null);

        return updatedCount != null ? updatedCount.intValue() : 0;
    }

    static {
        // Builds the authority, base URI and matcher once at class load; the matcher answers
        // NO_MATCH for anything not added below.
        AUTHORITY = "music.provider.example";

        Uri baseUri = Uri.parse("content://" + AUTHORITY + '/');
        Intrinsics.checkExpressionValueIsNotNull(baseUri, "Uri.parse(\"content://$AUTHORITY/\")");
        CONTENT_URI = baseUri;
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Paths match segment for segment, so a deeper path such as favorites/songs/5 is not
        // matched and gets NO_MATCH.
        URI_MATCHER.addURI(AUTHORITY, "favorites", 1);
        URI_MATCHER.addURI(AUTHORITY, "favorites/songs", 1);
        URI_MATCHER.addURI(AUTHORITY, "favorites/albums", 1);
        URI_MATCHER.addURI(AUTHORITY, "favorites/artists", 1);
        URI_MATCHER.addURI(AUTHORITY, "statistics", 2);
        URI_MATCHER.addURI(AUTHORITY, "radio", 3);
        URI_MATCHER.addURI(AUTHORITY, "metadata", 4);
    }

    /**
     * Set in onCreate and null before it; resolveDatabase and shutdown check them and throw when
     * they are unset.
     */
    private FavoritesDatabaseHelper favoritesDatabaseOpenHelper;
    private StatisticsDatabaseHelper statisticsDatabaseOpenHelper;
    private RadioDatabaseHelper radioDatabaseOpenHelper;
    private MetadataDatabaseHelper metadataDatabaseOpenHelper;
}
