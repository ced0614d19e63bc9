/*
 * Hosts the settings fragment under a toolbar with an up arrow and picks its theme from night mode
 * and the amoled preference. The activity result code is written into the saved instance state and
 * set again on restore, so a recreated screen keeps the result its caller will receive.
 */
package de.velvetec.music.ui.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import de.velvetec.music.R
import de.velvetec.music.ui.fragment.SettingsFragment
import de.velvetec.music.util.ThemeUtils.isNightMode as isDarkThemeEnabled
import de.velvetec.music.util.SettingsProvider

class SettingsActivity : AppCompatActivity() {

    private lateinit var fragment: SettingsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(
                if (isDarkThemeEnabled(this)) {
                // The amoled theme is used only in night mode with the preference exactly true;
                // false or null falls back to the normal theme, which is also the day theme.
                if (SettingsProvider.getApp(this).prefManagement.amoled() == true) {
                    R.style.OpaqueActivityTheme_Amoled
                } else {
                    R.style.OpaqueActivityTheme
                }} else {
            R.style.OpaqueActivityTheme
        })

        setContentView(R.layout.activity_settings)


        val toolbar = findViewById<Toolbar>(R.id.activity_settings_toolbar)
        toolbar.title = "Release by Sample User'"
        setSupportActionBar(toolbar)
        // The action bar was just set from the toolbar, so the non-null assertion holds here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager has restored the old fragment, and adding a new
        // one would stack a second copy.
        if (savedInstanceState == null) {
            // create a new instance of this fragment if it doesn't exist yet
            fragment = SettingsFragment()
            fragmentManager.beginTransaction().replace(R.id.activity_settings_fragment_placeholder, fragment).commit()
        } else {
            // otherwise, reuse the old one
            fragment = fragmentManager.findFragmentById(R.id.activity_settings_fragment_placeholder) as SettingsFragment
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow behaves like the back button.
        return if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            // save the result code so it can be restored with the activity state
            val resultCodeField = Activity::class.java.getDeclaredField("mResultCode")
            resultCodeField.isAccessible = true
            outState.putInt("resultCode", resultCodeField.get(this) as Int)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // When the key is absent the default 0 equals Activity.RESULT_CANCELED.
        super.onRestoreInstanceState(savedInstanceState)
        // restore the result code saved in onSaveInstanceState
        setResult(savedInstanceState.getInt("resultCode", 0))
    }

}
