/*
 * Publishes the statistics content URI; the static block runs the private constructor at class
 * load, setting instance and CONTENT_URI.
 */
package de.velvetec.music.database;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

public final class StatisticsContract {
    public static StatisticsContract instance;
    @NotNull
    public static Uri CONTENT_URI;

    private StatisticsContract() {
        instance = this;
        CONTENT_URI = Uri.parse("content://music.provider.example/statistics");
    }

    static {
        new StatisticsContract();
    }
}
