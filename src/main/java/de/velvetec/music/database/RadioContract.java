/*
 * Publishes the radio content URI; the static block runs the private constructor at class load,
 * setting instance and CONTENT_URI.
 */
package de.velvetec.music.database;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

public final class RadioContract {
    public static RadioContract instance;
    @NotNull
    public static Uri CONTENT_URI;

    private RadioContract() {
        instance = this;
        CONTENT_URI = Uri.parse("content://music.provider.example/radio");
    }

    static {
        new RadioContract();
    }
}
