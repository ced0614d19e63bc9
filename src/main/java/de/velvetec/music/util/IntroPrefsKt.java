/*
 * Stores whether the intro has been shown as the boolean "intro" in the default shared
 * preferences. It reads false until markIntroShown is called, and apply() writes asynchronously.
 */
package de.velvetec.music.util;

import android.preference.PreferenceManager;

import de.velvetec.music.ui.activity.MainActivity;

public final class IntroPrefsKt {
    public static final boolean isIntroShown(MainActivity mainActivity) {
        return PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("intro", false);
    }

    public static final void markIntroShown(MainActivity mainActivity) {
        PreferenceManager.getDefaultSharedPreferences(mainActivity).edit().putBoolean("intro", true).apply();
    }
}
