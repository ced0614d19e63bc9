/*
 * Publishes the favorites content URI and builds per-type sub-URIs from it; the static block runs
 * the private constructor at class load, which sets instance and CONTENT_URI before first use.
 */
package de.velvetec.music.database;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

public final class FavoritesContract {
    public static FavoritesContract instance;
    @NotNull
    public static Uri CONTENT_URI;

    @NotNull
    public final Uri getUriForType(long type) {
        Uri uri;
        // Types 1, 2 and 3 append songs, albums or artists to the base URI; any other value
        // returns Uri.EMPTY instead of throwing.
        if (type == 1) {
            uri = CONTENT_URI.buildUpon().appendPath("songs").build();
        } else if (type == 2) {
            uri = CONTENT_URI.buildUpon().appendPath("albums").build();
        } else if (type == 3) {
            uri = CONTENT_URI.buildUpon().appendPath("artists").build();
        } else {
            uri = Uri.EMPTY;
        }
        return uri;
    }

    private FavoritesContract() {
        instance = this;
        CONTENT_URI = Uri.parse("content://music.provider.example/favorites");
    }

    static {
        new FavoritesContract();
    }
}
