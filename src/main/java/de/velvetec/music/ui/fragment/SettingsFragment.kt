package de.velvetec.music.ui.fragment

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceFragment
import de.velvetec.music.R
import de.velvetec.music.util.SettingsProvider

/**
 * The app's preferences. A change of the theme is applied at once; it and a change of the genres
 * tab answer SettingsActivity's caller with 17, on which MainActivity recreates itself.
 */
class SettingsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the screen is resumed.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        // Each of these keys reapplies night mode from "general_theme".
        if (key == "general_theme" || key == "amoled" || key == "genres") {
            // An unset theme reads as "1"; the stored value must be a number string or toInt()
            // throws.
            SettingsProvider.getApp(activity).setNightMode(preferences.getString("general_theme", "1").toInt())
            // 17 tells MainActivity to recreate itself.
            activity.setResult(17)
        }
    }
}
