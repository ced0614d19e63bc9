/*
 * Runs a media-browser service that owns one MediaSessionCompat and sends the session's transport
 * commands to whichever AudioEngine is current: LocalEngine, CastEngine or PlaybackManager.
 * onCreate builds the session, picks the starting engine from the cast state, and registers the
 * headset receiver and the queue listener; onDestroy undoes these steps. Cast state changes swap
 * the engine through switchEngine, which can resume the current track at its old position. Engine
 * events are republished to the session, the notification, PlaybackController callbacks and
 * metachanged or statechanged broadcasts. A STOPPED state clears the queue and stops the service.
 */
package de.velvetec.music.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import de.velvetec.music.R
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.playback.common.LifecycleService
import de.velvetec.music.playback.player.AudioEngine
import de.velvetec.music.playback.player.CastEngine
import de.velvetec.music.playback.player.LocalEngine
import de.velvetec.music.playback.player.PlaybackManager
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.util.ArtworkUtils
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.ImageUtilsKt.blurBitmap
import de.velvetec.music.util.launchInBackground
import de.velvetec.music.util.releaseSession
import java.util.Random

class AudioService : LifecycleService(),
        CastStateListener,
        PlaybackQueue.QueueListener,
        PlaybackController.PlaybackCallback
{
    // Null until onCreate runs initSession, so every use goes through a safe call.
    var mediaSession: MediaSessionCompat? = null
        private set

    // Template built once with availableActions; setPlaybackState copies it each time and changes
    // only the state, position and speed.
    private val playbackState: PlaybackStateCompat = PlaybackStateCompat.Builder()
            .setActions(availableActions)
            .build()

    // Starts as LocalEngine; initSession switches it to CastEngine when a cast session is already
    // connected, and switchEngine replaces it after that.
    private var _engine: AudioEngine = LocalEngine

    val engine: AudioEngine get() = _engine

    // Handed to in-app clients by onBind; getService returns this running instance.
    private val binder = ServiceBinder()

    // Gets the first chance at start-command intents and keeps the notification in step with the
    // engine state.
    private var mediaButtonHandler: MediaButtonHandler? = null

    val transportControls: MediaControllerCompat.TransportControls? get() = mediaSession?.controller?.transportControls

    override fun onBind(intent: Intent?): IBinder? {
        // Media browser clients get the browser service's binder, the app's own binds this one.
        return super.onBind(intent) ?: binder
    }

    // Order matters here: the engine is chosen before setCallback(engine) and attach, so the
    // session callback and the attached engine are the same object.
    private fun initSession() {

        mediaButtonHandler = MediaButtonHandler(this)

        mediaSession = MediaSessionCompat(this, javaClass.simpleName).apply {
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            // Tapping the session opens the app's launch activity; FLAG_CANCEL_CURRENT replaces
            // any earlier PendingIntent that uses the same UNIQUE_ID request code.
            setSessionActivity(PendingIntent.getActivity(
                    this@AudioService, UNIQUE_ID,
                    packageManager.getLaunchIntentForPackage(applicationContext.packageName),
                    PendingIntent.FLAG_CANCEL_CURRENT))
            isActive = true
        }

        // Publishing the token lets MediaBrowserServiceCompat connect browser clients to this
        // session.
        sessionToken = mediaSession?.sessionToken

        try {
            CastContext.getSharedInstance(this).apply {
                addCastStateListener(this@AudioService)
                // When casting is already connected at startup, the service begins on CastEngine
                // without going through switchEngine.
                if (castState == CastState.CONNECTED)
                    _engine = CastEngine.INSTANCE
            }
        } catch (e: Exception) {
            // google play services unavailable
        }

        HeadsetPlugReceiver.INSTANCE.register(this)

        mediaSession?.setCallback(engine)
        engine.attach(this)
        PlaybackQueue.INSTANCE.addListener(this)
    }

    // Reverses initSession: the queue listener is removed first, then the engine is disconnected,
    // so neither drives a session that is being released.
    private fun releaseSession() {
        PlaybackQueue.INSTANCE.removeListener(this)

        engine.disconnect()

        mediaSession?.releaseSession()

        try {
            CastContext.getSharedInstance(this).removeCastStateListener(this)
        } catch (e: Exception) {
            // google play services unavailable
        }

        HeadsetPlugReceiver.INSTANCE.unregister(this)
    }

    // Returning null refuses every browser client a root, so onLoadChildren is given nothing to
    // deliver.
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        return null
    }

    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
    }

    // Speed is fixed at 1.0. For example, setPlaybackState(STATE_PAUSED, 42000) publishes paused
    // at 42 s with the full action mask.
    fun setPlaybackState(state: Int, position: Long) {
        mediaSession?.setPlaybackState(
                PlaybackStateCompat.Builder(playbackState)
                        .setState(state, position, 1.0f)
                        .build())
    }

    // Keeps the engine's current state but reports the new position, then forwards the seek.
    override fun onSeekTo(position: Long) {
        setPlaybackState(engine.state, position)
        dispatchToCallbacks {
            onSeekTo(position)
        }
    }

    // Position and playing are read on the calling thread before the background block, so the
    // broadcast reports those values even if the engine moves on.
    override fun onTrackChanged(track: MediaEntity) {
        mediaButtonHandler?.updateNotification(engine.state)

        val position = engine.position
        val playing = engine.isPlaying

        launchInBackground {
            // Metadata comes from the queue's current track, while the broadcast below uses the
            // track argument.
            val currentMetadata = PlaybackQueue.INSTANCE.currentTrack?.metadata
            val builder = MediaMetadataCompat.Builder(currentMetadata)

            // `!= false` treats an unset (null) preference as on, while the blur check's `== true`
            // treats null as off.
            if (SettingsProvider.getApp(this@AudioService).prefManagement.lockscreenAlbumArt() != false) {
                // Uses the placeholder album drawable, converted to a bitmap, when the track
                // yields no artwork.
                val artwork = PlaybackQueue.INSTANCE.currentTrack!!.loadArtwork(this@AudioService)
                        ?: ArtworkUtils.drawableToBitmap(ContextCompat.getDrawable(this@AudioService,
                                R.drawable.placeholder_album)!!)

                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, if (SettingsProvider.getApp(this@AudioService).prefManagement.lockscreenAlbumArtBlur() == true) {
                    blurBitmap(artwork, this@AudioService)
                } else
                    artwork)
            }

            mediaSession?.setMetadata(builder.build())

            // The genre key carries the album name, a null duration is sent as 0, and
            // scrobbling_source names this package.
            val intent = Intent("com.android.music.metachanged")
            val bundle = Bundle()

            bundle.putString("track", track.title)
            bundle.putString("artist", track.artist)
            bundle.putString("genre", track.albumName)
            bundle.putLong("duration", track.duration ?: 0)
            bundle.putLong("position", position)
            bundle.putBoolean("playing", playing)
            bundle.putString("scrobbling_source", this@AudioService.packageName)

            intent.putExtras(bundle)
            sendBroadcast(intent)
        }
    }

    // Example with preservation: playing at 30000 ms, the old engine pauses, the new one plays the
    // current track from 30000 and keeps playing. If it was paused at 30000, the new engine plays
    // from 30000 and is then paused.
    fun switchEngine(newEngine: AudioEngine, preservePositionState: Boolean) {
        var wasPlaying = false
        var position = 0L

        if (preservePositionState) {
            if (engine.isPlaying) {
                engine.pause()
                wasPlaying = true
            }
            position = engine.position
        }

        // The old engine is disconnected before the new one is attached and installed as the
        // session callback.
        engine.disconnect()
        _engine = newEngine
        engine.attach(this)
        mediaSession?.setCallback(newEngine)

        // With preservation on, the new engine takes the current track at the old position. If
        // nothing was playing before the switch, it is paused again so the switch never starts
        // playback on its own.
        if (preservePositionState) {
            PlaybackController.currentTrack?.let { engine.playTrack(it, position) }
            if (!wasPlaying)
                engine.pause()
        } else if (PlaybackController.isActive)
            engine.stopQuietly()

        // After any engine switch, callbacks are told the repeat mode is off.
        dispatchToCallbacks { onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE) }
    }

    // Brings one callback up to date. BUFFERING is first reported as onStop, then the state is
    // reduced to PLAYING or PAUSED, and onSetPlaying(true) is always sent. Example: buffering and
    // not playing gives onStop, then onSetState(STATE_PAUSED).
    fun pushStateTo(callback: PlaybackController.PlaybackCallback) {
        if (engine.state == PlaybackStateCompat.STATE_BUFFERING)
            callback.onStop()
        callback.onSetState(
                if (engine.isPlaying) PlaybackStateCompat.STATE_PLAYING
                else PlaybackStateCompat.STATE_PAUSED
        )
        callback.onSetRepeatMode(engine.repeatMode)
        callback.onSetShuffleMode(engine.shuffleMode)
        callback.onSetPlaying(true)
    }

    // Cast states other than CONNECTED and NOT_CONNECTED leave the engine unchanged.
    override fun onCastStateChanged(state: Int) {
        if (state == CastState.CONNECTED)
            // Position is carried over only while playback is active and something is playing or
            // has moved past zero. Otherwise the switch starts the new engine fresh.
            switchEngine(CastEngine.INSTANCE, PlaybackController.isActive && (engine.isPlaying || engine.position > 0))
        else if (state == CastState.NOT_CONNECTED)
            // On disconnect, a RadioStation continues on PlaybackManager and any other track on
            // LocalEngine. Example: active but stopped at position 0 gives no preservation, so the
            // new engine is stopped quietly.
            switchEngine(if (PlaybackController.currentTrack is RadioStation)
                PlaybackManager.INSTANCE
            else
                LocalEngine, PlaybackController.isActive && (engine.isPlaying || engine.position > 0))
    }

    override fun onCreate() {
        super.onCreate()
        // Runs after the base service has been created, so the session exists for the rest of the
        // service's life.
        initSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs after the base class's onDestroy.
        releaseSession()
    }

    // Only intents with an action are handled. The handler goes first, and MediaButtonReceiver
    // gets the intent only when the handler does not return true.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            if (it.action != null) {
                if (mediaButtonHandler?.handleIntent(it) != true)
                    MediaButtonReceiver.handleIntent(mediaSession, it)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning true makes the system call onRebind when a client binds again.
        return true
    }

    // Updates go out in this order: session, callbacks, notification, then broadcast.
    override fun onSetState(state: Int) {
        setPlaybackState(state, engine.position)
        dispatchToCallbacks {
            onSetState(state)
        }

        mediaButtonHandler?.updateNotification(state)

        // This throws if the queue has no current track, so a state change must only arrive while a
        // track is set.
        val track = PlaybackController.currentTrack!!
        // Captured on the caller's thread, just as in onTrackChanged.
        val position = engine.position
        val playing = engine.isPlaying

        launchInBackground {
            val intent = Intent("com.android.music.statechanged")
            val bundle = Bundle()

            bundle.putString("track", track.title)
            bundle.putString("artist", track.artist)
            bundle.putString("genre", track.albumName)
            bundle.putLong("duration", track.duration ?: 0)
            bundle.putLong("position", position)
            bundle.putBoolean("playing", playing)
            bundle.putString("scrobbling_source", this@AudioService.packageName)

            intent.putExtras(bundle)

            sendBroadcast(intent)
        }

        // Teardown is posted so it runs after this onSetState call returns. onSetPlaying(false) is
        // sent before PlaybackController.unbind, and stopSelf runs last.
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            Handler().post {
                PlaybackQueue.INSTANCE.clearQueue(this@AudioService)
                dispatchToCallbacks {
                    onSetPlaying(false)
                }
                PlaybackController.unbind()
                stopSelf()
            }
        }
    }

    // This and the overrides below relay engine events to PlaybackController callbacks without
    // touching the session or the notification.
    override fun onSetRepeatMode(mode: Int) {
        dispatchToCallbacks {
            onSetRepeatMode(mode)
        }
    }

    override fun onSetShuffleMode(mode: Int) {
        dispatchToCallbacks {
            onSetShuffleMode(mode)
        }
    }

    override fun onPause() {
        dispatchToCallbacks {
            onPause()
        }
    }

    override fun onSkipNext() {
        dispatchToCallbacks {
            onSkipNext()
        }
    }

    override fun onStop() {
        dispatchToCallbacks {
            onStop()
        }
    }

    override fun onSetPlaying(playing: Boolean) {
        dispatchToCallbacks {
            onSetPlaying(playing)
        }
    }

    // The lambda runs with a PlaybackCallback receiver; PlaybackController.dispatch decides which
    // callbacks receive it.
    fun dispatchToCallbacks(call: PlaybackController.PlaybackCallback.() -> Any) {
        PlaybackController.dispatch(call)
    }

    inner class ServiceBinder : Binder() {
        fun getService() = this@AudioService
    }

    companion object {

        const val notificationId = 1

        /**
         * Picked once per process on first use, from 0 to 999999, and used as the session
         * activity's request code.
         */
        val UNIQUE_ID: Int by lazy { Random().nextInt(1000000) }

        /** actions supported by the media session */
        val availableActions: Long =
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_SET_REPEAT_MODE or
                PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE_ENABLED
    }
}
