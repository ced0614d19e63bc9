package de.velvetec.music.playback

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.a.ae
import android.support.v4.media.session.PlaybackStateCompat
import de.velvetec.music.R
import de.velvetec.music.util.ArtworkUtils
import de.velvetec.music.util.launchUnconfined

/**
 * Drives the playback notification and maps its button intents to PlaybackController calls.
 */
class MediaButtonHandler(private val service: AudioService) {

    private val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var notificationBuilder: ae.c_2? = null

    /**
     * Every button shares the request code AudioService.notificationId, but Intent matching
     * includes the action, so each action string gets its own PendingIntent. FLAG_CANCEL_CURRENT
     * voids the earlier one with the same action each time it is rebuilt.
     */
    private fun createServiceIntent(action: String) = PendingIntent.getService(
            service,
            AudioService.notificationId,
            Intent(service, AudioService::class.java).setAction(action),
            PendingIntent.FLAG_CANCEL_CURRENT)

    @Suppress("DEPRECATION")
    private fun buildNotification(state: Boolean): ae.c_2 {
        // A true state means playing, so the notification offers pause; false offers play.
        val icon = if (state) R.drawable.opaque_ic_pause_white_24dp else R.drawable.opaque_ic_play_arrow_white_24dp
        val contentIntent = createServiceIntent("com.example.music.NOTIFICATION_CLICK")
        val deleteIntent = createServiceIntent("com.example.music.STOP")
        val skipBackwardIntent = createServiceIntent("com.example.music.SKIP_BACKWARD")
        val playIntent = createServiceIntent(if (state) "com.example.music.PAUSE" else "com.example.music.RESUME")
        val skipForwardIntent = createServiceIntent("com.example.music.SKIP_FORWARD")
        val id = if (state) R.string.pause else R.string.play
        val playText = service.getString(id)

        val style = android.support.v4.media.a.a_2.a_3()
                .a(0, 1, 2)
                .a(true)
                .a(deleteIntent)
                .a(service.sessionToken)

        return ae.c_2(service)
                .a(R.drawable.opaque_ic_music_note_outline_white_24dp)
                .b(Notification.PRIORITY_MAX)
                .a(service.packageName)
                .d(Notification.VISIBILITY_PUBLIC)
                .a(contentIntent)
                .b(deleteIntent)
                .a(R.drawable.opaque_ic_skip_previous_white_24dp, service.getString(R.string.skip_backwards), skipBackwardIntent)
                .a(icon, playText, playIntent)
                .a(R.drawable.opaque_ic_skip_next_white_24dp, service.getString(R.string.skip_forward), skipForwardIntent)
                .a(style)
    }

    @Suppress("DEPRECATION")
    private fun applyMetadata(builder: ae.c_2) {
        // Throws if no current track is set; callers must only update the notification while a
        // track exists.
        val currentTrack = PlaybackController.instance.currentTrack!!
        builder.a(currentTrack.title)
        builder.b(currentTrack.artist)
        builder.c(currentTrack.albumName)

        // Falls back to the placeholder drawable when the track has no loadable artwork.
        val cover = currentTrack.loadArtwork(service) ?: ArtworkUtils.drawableToBitmap(
                android.support.v4.b.c_2.a(service, R.drawable.placeholder_album)
        )
        builder.a(cover)
        if (Build.VERSION.SDK_INT < 24) {
            val palette = d.a.a.c_2.a(cover).a().a()
            builder.c(palette)
        }
    }

    private fun updatePlayPauseAction(builder: ae.c_2, state: Boolean) {
        // Index 1 must stay in step with the order of actions added in buildNotification:
        // previous, play/pause, next.
        val action = builder.v[1]
        action.b = if (state) R.drawable.opaque_ic_pause_white_24dp else R.drawable.opaque_ic_play_arrow_white_24dp
        val id = if (state) R.string.pause else R.string.play
        action.c = service.getString(id)
        action.d = createServiceIntent(if (state) "com.example.music.PAUSE" else "com.example.music.RESUME")
    }

    /**
     * STOPPED removes the notification. PLAYING posts it as foreground. Any other state leaves
     * foreground but keeps the notification.
     */
    fun updateNotification(state: Int) {
        val stateBool = state == PlaybackStateCompat.STATE_PLAYING
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            notificationManager.cancel(AudioService.notificationId)
        } else {
            launchUnconfined {
                // The builder is created once and reused; metadata is reapplied on every update
                // because the track may have changed.
                if (notificationBuilder == null) {
                    notificationBuilder = buildNotification(stateBool)
                    notificationBuilder?.let { applyMetadata(it) }
                } else {
                    notificationBuilder?.let { applyMetadata(it) }
                    notificationBuilder?.let { updatePlayPauseAction(it, stateBool) }
                }
                val notification = notificationBuilder!!.a()
                if (stateBool) {
                    service.startForeground(AudioService.notificationId, notification)
                } else {
                    // false keeps the notification on screen; notify then reposts it with the play
                    // button.
                    service.stopForeground(false)
                    notificationManager.notify(AudioService.notificationId, notification)
                }
            }
        }
    }

    fun handleIntent(intent: Intent): Boolean {
        // A missing or unknown action returns false so the caller can handle the intent itself.
        when (intent.action ?: return false) {
            "com.example.music.RESUME" -> PlaybackController.instance.resume()
            "com.example.music.SKIP_FORWARD" -> PlaybackController.instance.skipForward()
            "com.example.music.SKIP_BACKWARD" -> PlaybackController.instance.skipBackward()
            "com.example.music.STOP" -> PlaybackController.instance.stop()
            "com.example.music.PAUSE" -> PlaybackController.instance.pause()
            "com.example.music.NOTIFICATION_CLICK" -> PlaybackController.instance.openNowPlaying()
            else -> return false
        }
        return true
    }
}
