/*
 * Shows the installed version name, read from the package manager and formatted into the version
 * string of the about layout.
 */
package de.velvetec.music.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import de.velvetec.music.R

/**
 * Shows the app's name and version.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.activity_about_version).text =
                getString(R.string.version, packageManager.getPackageInfo(packageName, 0).versionName)
    }
}
