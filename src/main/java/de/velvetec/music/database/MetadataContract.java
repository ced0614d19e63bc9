/*
 * Publishes the metadata content URI; the static block runs the private constructor at class load,
 * which sets instance and CONTENT_URI.
 */
package de.velvetec.music.database;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

public final class MetadataContract {
    public static MetadataContract instance;
    @NotNull
    public static Uri CONTENT_URI;

    private MetadataContract() {
        instance = this;
        CONTENT_URI = Uri.parse("content://music.provider.example/metadata");
    }

    static {
        new MetadataContract();
    }
}
