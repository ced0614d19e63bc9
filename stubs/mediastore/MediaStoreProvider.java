/*
 * A stand-in for Android's MediaStore audio provider (authority "media"), for Robolectric, which has none.
 * Written from the app's callers (loader/, loader2/, media/, ui/model/, util2/PlaylistManager, util2/AppUtils,
 * util2/ItemMenuHelper): it answers only the external audio URIs and columns they use, from an in-memory SQLite
 * database whose rows are input (a test's own songs, or the songs file given to the start).
 *
 * Songs are inserted through MediaStore.Audio.Media.EXTERNAL_CONTENT_URI. Albums and artists are views over the
 * songs: a song gets its album_id (keyed by album name + artist) and artist_id (keyed by artist name) when it is
 * inserted. Genres and playlists are tables with members tables. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MediaStoreProvider extends ContentProvider {

    /** The song columns, shared by the songs table and the members views. */
    private static final String AUDIO_COLUMNS = "_data, _size, mime_type, title, title_key, artist, artist_key,"
            + " artist_id, album, album_key, album_id, duration, track, year, date_added, is_music";

    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, mime_type TEXT,"
            + " title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT,"
            + " album_key TEXT, album_id INTEGER, duration INTEGER, track INTEGER, year INTEGER,"
            + " date_added INTEGER, is_music INTEGER DEFAULT 1)",
        // the ids handed out to artist names and to album name + artist pairs
        "CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)",
        "CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT,"
            + " UNIQUE (album, artist))",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
        "CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER,"
            + " date_modified INTEGER)",
        "CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, playlist_id INTEGER,"
            + " play_order INTEGER)",
        // album art files: none here, so an album's art has no path
        "CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, _data TEXT)",
        "CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, artist_key,"
            + " COUNT(*) AS numsongs, COUNT(*) AS numsongs_by_artist, MIN(year) AS minyear, MAX(year) AS maxyear,"
            + " NULL AS album_art FROM audio WHERE is_music = 1 GROUP BY album_id",
        "CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
            + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
            + " FROM audio WHERE is_music = 1 GROUP BY artist_id",
        // genre members are songs: _id is the song's id
        "CREATE VIEW genre_members AS SELECT audio._id AS _id, " + AUDIO_COLUMNS + ", audio_id, genre_id"
            + " FROM genres_map JOIN audio ON audio._id = audio_id",
        // playlist members: _id is the member row's id, audio_id the song's
        "CREATE VIEW playlist_members AS SELECT playlists_map._id AS _id, " + AUDIO_COLUMNS
            + ", audio_id, playlist_id, play_order FROM playlists_map JOIN audio ON audio._id = audio_id",
        "CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN"
            + " DELETE FROM genres_map WHERE audio_id = old._id;"
            + " DELETE FROM playlists_map WHERE audio_id = old._id; END",
        "CREATE TRIGGER genre_deleted AFTER DELETE ON genres BEGIN"
            + " DELETE FROM genres_map WHERE genre_id = old._id; END",
        "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN"
            + " DELETE FROM playlists_map WHERE playlist_id = old._id; END",
    };

    /**
     * Path under content://media/, table read, table written (null: read only), and the column matched against
     * the number in the path (its fourth segment). The index is the UriMatcher code.
     */
    private static final String[][] ROUTES = {
        {"external/audio/media", "audio", "audio", null},
        {"external/audio/media/#", "audio", "audio", "_id"},
        {"external/audio/albums", "albums", null, null},
        {"external/audio/albums/#", "albums", null, "_id"},
        {"external/audio/artists", "artists", null, null},
        {"external/audio/artists/#", "artists", null, "_id"},
        {"external/audio/artists/#/albums", "albums", null, "artist_id"},
        {"external/audio/genres", "genres", "genres", null},
        {"external/audio/genres/#", "genres", "genres", "_id"},
        {"external/audio/genres/#/members", "genre_members", "genres_map", "genre_id"},
        {"external/audio/playlists", "playlists", "playlists", null},
        {"external/audio/playlists/#", "playlists", "playlists", "_id"},
        {"external/audio/playlists/#/members", "playlist_members", "playlists_map", "playlist_id"},
        {"external/audio/albumart/#", "album_art", null, "album_id"},
        // only for Playlists.Members.moveItem: update of members/<from position>?move=true, play_order = to position
        {"external/audio/playlists/#/members/#", null, null, null},
    };
    private static final int MOVE = ROUTES.length - 1;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < ROUTES.length; i++) {
            // Only the external volume is routed, so internal audio URIs throw here; the platform
            // provider serves both volumes.
            URI_MATCHER.addURI(MediaStore.AUTHORITY, ROUTES[i][0], i);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // no file name: the database lives in memory for as long as the provider
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] route = route(uri);
        // Only the single-member move URI has no table to read, so querying it throws here, though
        // the platform provider answers it.
        if (route[1] == null) {
            throw new IllegalArgumentException("Cannot query " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(route[1], projection, where(route, selection),
                whereArgs(route, uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = writableRoute(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        if (route[3] != null) {
            row.put(route[3], uri.getPathSegments().get(3));
        }
        long now = System.currentTimeMillis() / 1000;
        if (route[2].equals("audio")) {
            if (!row.containsKey("date_added")) {
                row.put("date_added", now);
            }
            deriveAudioColumns(db, row);
        } else if (route[2].equals("playlists")) {
            if (!row.containsKey("date_added")) {
                row.put("date_added", now);
            }
            if (!row.containsKey("date_modified")) {
                row.put("date_modified", now);
            }
        }
        long id = db.insertOrThrow(route[2], null, row);
        notifyChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if (URI_MATCHER.match(uri) == MOVE && "true".equals(uri.getQueryParameter("move"))) {
            List<String> segments = uri.getPathSegments();
            count = moveMember(db, segments.get(3), Integer.parseInt(segments.get(5)),
                    values.getAsInteger("play_order"));
        } else {
            String[] route = writableRoute(uri);
            count = db.update(route[2], values, where(route, selection), whereArgs(route, uri, selectionArgs));
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] route = writableRoute(uri);
        // the triggers remove deleted songs, genres and playlists from the members tables
        int count = helper.getWritableDatabase().delete(route[2], where(route, selection),
                whereArgs(route, uri, selectionArgs));
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the platform provider gives a MIME type for each of its URIs.
        return null;
    }

    private static String[] route(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ROUTES[match];
    }

    private static String[] writableRoute(Uri uri) {
        String[] route = route(uri);
        if (route[2] == null) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return route;
    }

    /** The caller's selection, narrowed to the id in the path when the route has one. */
    private static String where(String[] route, String selection) {
        return route[3] == null ? selection : DatabaseUtils.concatenateWhere(selection, route[3] + " = ?");
    }

    private static String[] whereArgs(String[] route, Uri uri, String[] selectionArgs) {
        return route[3] == null ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)});
    }

    /** Fills the sort keys the caller did not give and the album and artist ids from a song's names. */
    private static void deriveAudioColumns(SQLiteDatabase db, ContentValues row) {
        String artist = row.getAsString("artist") != null ? row.getAsString("artist") : MediaStore.UNKNOWN_STRING;
        String album = row.getAsString("album") != null ? row.getAsString("album") : MediaStore.UNKNOWN_STRING;
        row.put("artist", artist);
        row.put("album", album);
        putKey(row, "title_key", row.getAsString("title"));
        putKey(row, "artist_key", artist);
        putKey(row, "album_key", album);

        ContentValues artistKey = new ContentValues();
        artistKey.put("artist", artist);
        row.put("artist_id", idFor(db, "artist_ids", artistKey));
        ContentValues albumKey = new ContentValues();
        albumKey.put("album", album);
        albumKey.put("artist", artist);
        row.put("album_id", idFor(db, "album_ids", albumKey));
    }

    /** A case-insensitive sort key, unless the caller gave one. */
    private static void putKey(ContentValues row, String column, String value) {
        if (!row.containsKey(column)) {
            // Only trimmed and lower-cased; MediaStore.Audio.keyFor also drops leading articles
            // and punctuation and builds a collation key.
            row.put(column, value == null ? null : value.trim().toLowerCase(Locale.ROOT));
        }
    }

    /** The id of the row holding exactly these values, inserted first if there is none. */
    private static long idFor(SQLiteDatabase db, String table, ContentValues key) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (String column : key.keySet()) {
            selection.append(selection.length() == 0 ? "" : " AND ").append(column).append(" = ?");
            args.add(key.getAsString(column));
        }
        Cursor cursor = db.query(table, new String[]{"_id"}, selection.toString(), args.toArray(new String[0]),
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return db.insertOrThrow(table, null, key);
    }

    /**
     * Moves the member at position from (0-based, in play_order) to position to: the rows in between take over
     * each other's play_order, so the moved row gets the play_order of position to and the others shift by one.
     */
    private static int moveMember(SQLiteDatabase db, String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        List<Long> orders = new ArrayList<>();
        Cursor cursor = db.query("playlists_map", new String[]{"_id", "play_order"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                orders.add(cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        if (from < 0 || to < 0 || from >= ids.size() || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        int count = 0;
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            ContentValues row = new ContentValues();
            row.put("play_order", orders.get(i));
            count += db.update("playlists_map", row, "_id = ?", new String[]{String.valueOf(ids.get(i))});
        }
        return count;
    }

    /**
     * Tells the observers that the library changed. Robolectric's resolver reaches only observers registered on
     * the notified URI or one of its ancestors, so besides the five lists every per-item URI the app observes is
     * notified: each artist's albums and each genre's and playlist's members.
     */
    private void notifyChanged() {
        List<Uri> uris = new ArrayList<>();
        uris.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        uris.add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        uris.add(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI);
        uris.add(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);
        uris.add(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
        SQLiteDatabase db = helper.getReadableDatabase();
        for (long id : ids(db, "artist_ids")) {
            uris.add(MediaStore.Audio.Artists.Albums.getContentUri("external", id));
        }
        for (long id : ids(db, "genres")) {
            uris.add(MediaStore.Audio.Genres.Members.getContentUri("external", id));
        }
        for (long id : ids(db, "playlists")) {
            uris.add(MediaStore.Audio.Playlists.Members.getContentUri("external", id));
        }
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri uri : uris) {
            resolver.notifyChange(uri, null);
        }
    }

    private static List<Long> ids(SQLiteDatabase db, String table) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{"_id"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
