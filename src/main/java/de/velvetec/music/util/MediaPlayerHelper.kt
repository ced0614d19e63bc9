/*
 * Extension helpers for the playback engine's MediaPlayer and media session. prepareDataSource
 * points a player at a network URL or a content Uri and starts asynchronous preparation, and turns
 * a failure into the engine's error state. The audio effect pair broadcasts the opening and
 * closing of the player's audio session for effect control panels.
 */
package de.velvetec.music.util

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.crashlytics.android.Crashlytics
import de.velvetec.music.playback.player.LocalEngine
import de.velvetec.music.util2.AppUtils
import java.io.IOException

/**
 * With a null context nothing is sent; the same session id goes out again in
 * closeAudioEffectSession.
 */
fun MediaPlayer.openAudioEffectSession(context: Context?) {
    val intent = Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION")
    intent.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId)
    intent.putExtra("android.media.extra.PACKAGE_NAME", context?.packageName)
    intent.putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC)
    context?.sendBroadcast(intent)
}

fun MediaPlayer.prepareDataSource(localEngine: LocalEngine, uri: Uri) {
    try {
        Log.d("Checking url validity", uri.toString())
        // Strings that AppUtils.isHttpUrl accepts go in as a URL; other Uris are resolved with the
        // engine's service as the Context.
        if (AppUtils.isHttpUrl(uri.toString())) {
            setDataSource(uri.toString())
        } else {
            setDataSource(localEngine.service, uri)
        }
        // Returns at once, so a successful preparation is reported later through the player's
        // listeners.
        prepareAsync()
    } catch (exception: Exception) {
        // IOExceptions are not sent to Crashlytics; every other failure is logged there.
        if (exception !is IOException) {
            Crashlytics.logException(exception)
        }
        // only the engine's current player reports the failure, on the main thread
        if (this == localEngine.activePlayer) {
            Handler(Looper.getMainLooper()).post { localEngine.state = PlaybackStateCompat.STATE_ERROR }
        }
    }
}

fun MediaSessionCompat.releaseSession() {
    // The session is marked inactive before it is released.
    isActive = false
    release()
}

fun MediaPlayer.closeAudioEffectSession(context: Context?) {
    val intent = Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION")
    intent.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId)
    intent.putExtra("android.media.extra.PACKAGE_NAME", context?.packageName)
    context?.sendBroadcast(intent)
}
