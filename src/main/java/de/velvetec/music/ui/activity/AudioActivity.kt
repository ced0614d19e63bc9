package de.velvetec.music.ui.activity

import android.support.v7.app.AppCompatActivity

/**
 * Base of the app's screens that show and control playback.
 */
abstract class AudioActivity : AppCompatActivity()
