/*
 * Keeps a media-style notification in step with playback and turns its button taps back into
 * player commands. updateNotification builds the notification once and caches the builder. Later
 * calls only refresh the track details and the middle play/pause action before posting it again.
 * Each button and the notification body sends a service intent whose action is later passed to
 * handleIntent, which maps it to a PlaybackController call.
 */
package de.velvetec.music.playback

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.velvetec.music.R
import de.velvetec.music.util.ArtworkUtils
import de.velvetec.music.util.launchInBackground

class MediaButtonHandler(private val service: AudioService) {

    private val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Null until the first update that is not a stop; after that it is reused, so later updates
     * edit this builder instead of building a new one.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Every intent uses the notification id as its request code, and with FLAG_CANCEL_CURRENT an
     * existing pending intent for the same action is cancelled and replaced by the new one.
     */
    private fun createServiceIntent(action: String) = PendingIntent.getService(
            service,
            AudioService.notificationId,
            Intent(service, AudioService::class.java).setAction(action),
            PendingIntent.FLAG_CANCEL_CURRENT)

    @Suppress("DEPRECATION")
    private fun buildNotification(playing: Boolean): NotificationCompat.Builder {
        // While playing, the notification offers pause; otherwise it offers play.
        val icon = if (playing) R.drawable.opaque_ic_pause_white_24dp else R.drawable.opaque_ic_play_arrow_white_24dp
        val contentIntent = createServiceIntent("com.example.music.NOTIFICATION_CLICK")
        val deleteIntent = createServiceIntent("com.example.music.STOP")
        val skipBackwardIntent = createServiceIntent("com.example.music.SKIP_BACKWARD")
        val playIntent = createServiceIntent(if (playing) "com.example.music.PAUSE" else "com.example.music.RESUME")
        val skipForwardIntent = createServiceIntent("com.example.music.SKIP_FORWARD")
        val id = if (playing) R.string.pause else R.string.play
        val playText = service.getString(id)

        // The compact view shows actions 0, 1 and 2, which are all three added below. The cancel
        // button sends the same stop intent as dismissing the notification.
        val style = android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(deleteIntent)
                .setMediaSession(service.sessionToken)

        return NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.opaque_ic_music_note_outline_white_24dp)
                .setPriority(Notification.PRIORITY_MAX)
                .setChannelId(service.packageName)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .addAction(R.drawable.opaque_ic_skip_previous_white_24dp, service.getString(R.string.skip_backwards), skipBackwardIntent)
                .addAction(icon, playText, playIntent)
                .addAction(R.drawable.opaque_ic_skip_next_white_24dp, service.getString(R.string.skip_forward), skipForwardIntent)
                .setStyle(style)
    }

    @Suppress("DEPRECATION")
    private fun applyMetadata(builder: NotificationCompat.Builder) {
        // Needs a current track, or the !! throws. A track without artwork gets the placeholder
        // album drawable, turned into a bitmap.
        val currentTrack = PlaybackController.currentTrack!!
        builder.setContentTitle(currentTrack.title)
        builder.setContentText(currentTrack.artist)
        builder.setSubText(currentTrack.albumName)

        val cover = currentTrack.loadArtwork(service) ?: ArtworkUtils.drawableToBitmap(
                ContextCompat.getDrawable(service, R.drawable.placeholder_album)!!
        )
        builder.setLargeIcon(cover)
        if (Build.VERSION.SDK_INT < 24) {
            val dominantColor = color.palette.core.ColorGenerator.instance.build(cover).dominantColor
            builder.setColor(dominantColor)
        }
    }

    private fun updatePlayPauseAction(builder: NotificationCompat.Builder, playing: Boolean) {
        // Index 1 is the play/pause action because buildNotification adds it second; editing it in
        // place leaves both skip actions as they were built.
        val action = builder.mActions[1]
        action.icon = if (playing) R.drawable.opaque_ic_pause_white_24dp else R.drawable.opaque_ic_play_arrow_white_24dp
        val id = if (playing) R.string.pause else R.string.play
        action.title = service.getString(id)
        action.actionIntent = createServiceIntent(if (playing) "com.example.music.PAUSE" else "com.example.music.RESUME")
    }

    fun updateNotification(state: Int) {
        // Only STATE_PLAYING counts as playing, so any other state that is not stopped shows the
        // play button.
        val playing = state == PlaybackStateCompat.STATE_PLAYING
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            notificationManager.cancel(AudioService.notificationId)
        } else {
            launchInBackground {
                // The first call builds everything for the current play state; later calls reload
                // the title, text and cover and swap the play/pause action on the cached builder.
                if (notificationBuilder == null) {
                    notificationBuilder = buildNotification(playing)
                    notificationBuilder?.let { applyMetadata(it) }
                } else {
                    notificationBuilder?.let { applyMetadata(it) }
                    notificationBuilder?.let { updatePlayPauseAction(it, playing) }
                }
                val notification = notificationBuilder!!.build()
                // startForeground posts the notification itself. When not playing,
                // stopForeground(false) leaves the foreground without removing it, so notify posts
                // the new state.
                if (playing) {
                    service.startForeground(AudioService.notificationId, notification)
                } else {
                    service.stopForeground(false)
                    notificationManager.notify(AudioService.notificationId, notification)
                }
            }
        }
    }

    /**
     * Returns false for a missing or unlisted action, and true once the matching
     * PlaybackController call has run.
     */
    fun handleIntent(intent: Intent): Boolean {
        when (intent.action ?: return false) {
            "com.example.music.RESUME" -> PlaybackController.resume()
            "com.example.music.SKIP_FORWARD" -> PlaybackController.next()
            "com.example.music.SKIP_BACKWARD" -> PlaybackController.previous()
            "com.example.music.STOP" -> PlaybackController.stop()
            "com.example.music.PAUSE" -> PlaybackController.pause()
            "com.example.music.NOTIFICATION_CLICK" -> PlaybackController.openNowPlaying()
            else -> return false
        }
        return true
    }
}
