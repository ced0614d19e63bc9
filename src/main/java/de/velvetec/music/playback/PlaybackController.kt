package de.velvetec.music.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.velvetec.music.media.Song
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.playback.player.AudioEngine
import de.velvetec.music.playback.player.CastEngine
import de.velvetec.music.playback.player.LocalEngine
import de.velvetec.music.playback.player.PlaybackManager
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.util.ArtworkUtils

/**
 * The one entry point of the screens into playback: it replaces the queue, starts and binds
 * AudioService, picks the engine for the current track, relays transport commands to it and keeps
 * the UI callbacks, to which AudioService dispatches.
 */
object PlaybackController : ServiceConnection {

    interface PlaybackCallback {
        fun onSeekTo(position: Long) {}
        fun onSetState(state: Int) {}
        fun onSetRepeatMode(mode: Int) {}
        fun onSetShuffleMode(mode: Int) {}
        /** Abstract, so that a Fragment implementing the callback serves them with its own lifecycle methods. */
        fun onPause()
        fun onSkipNext() {}
        fun onStop()
        /** True while a queue and session exist, so the player shows; false once playback stops. */
        fun onSetPlaying(playing: Boolean) {}
    }

    /**
     * Mutated only through addCallback and removeCallback. dispatch iterates a copy.
     */
    private val callbacks = ArrayList<PlaybackCallback>()
    private var context: Context? = null
    private var service: AudioService? = null
    /**
     * Set when play is requested before the service is bound, and consumed once in
     * onServiceConnected.
     */
    private var startWhenBound = false

    private val engine: AudioEngine? get() = service?.engine

    val currentTrack: MediaEntity? get() = PlaybackQueue.INSTANCE.currentTrack

    val nextTrack: MediaEntity? get() = PlaybackQueue.INSTANCE.getTrackAt(PlaybackQueue.INSTANCE.position + 1)

    /** True while the service is bound and the queue holds a track. */
    val isActive: Boolean get() = service != null && currentTrack != null

    /** Keeps the application context that starts and binds the service. */
    fun attach(context: Context) {
        // The application context, so this singleton holds no Activity.
        this.context = context.applicationContext
    }

    /** An empty list starts nothing; the queue gets a list of its own, as it clears its list before it copies. */
    fun play(tracks: List<MediaEntity>, position: Int, shuffleMode: Int = 0) {
        if (tracks.isEmpty()) return
        PlaybackQueue.INSTANCE.replaceQueue(ArrayList(tracks), position, shuffleMode)
        startCurrentTrack()
    }

    fun play(track: MediaEntity) = play(listOf(track), 0)

    /** Plays the audio at [uri], as a VIEW intent hands it over: the library's song for that file if there is one. */
    fun playFromUri(uri: Uri?, extras: Bundle) {
        val context = context ?: return
        uri ?: return
        val path = ArtworkUtils.getPathFromUri(uri, context)
        play(querySongs(context, "_data = ?", arrayOf(path.orEmpty())).firstOrNull()
                ?: Song().apply { dataUri = uri; title = uri.lastPathSegment })
    }

    /** Plays the library songs whose title, artist or album contain [query]. */
    fun playFromSearch(query: String?, extras: Bundle?) {
        val context = context ?: return
        // For "abc" the pattern is "%abc%". A null query gives "%%", which matches every non-null
        // title, artist or album. Any % or _ in the query also acts as a wildcard.
        val like = "%${query.orEmpty()}%"
        val songs = querySongs(context, "title LIKE ? OR artist LIKE ? OR album LIKE ?", arrayOf(like, like, like))
        // With no matches the current queue and playback are left as they are.
        if (songs.isNotEmpty()) play(songs, 0)
    }

    private fun querySongs(context: Context, selection: String, args: Array<String>): List<Song> =
            context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, args, null)?.use { cursor ->
                generateSequence { if (cursor.moveToNext()) Song(cursor) else null }.toList()
            }.orEmpty()

    fun isPlaying(): Boolean = engine?.isPlaying ?: false

    fun resume() {
        engine?.play()
    }

    fun pause() {
        engine?.pause()
    }

    fun stop() {
        engine?.stop()
    }

    fun next() {
        PlaybackQueue.INSTANCE.next()
        startCurrentTrack()
    }

    fun previous() {
        PlaybackQueue.INSTANCE.previous()
        startCurrentTrack()
    }

    fun seekTo(position: Long) {
        val engine = engine ?: return
        // In any other state, such as buffering or stopped, the seek is ignored.
        if (engine.state == PlaybackStateCompat.STATE_PLAYING || engine.state == PlaybackStateCompat.STATE_PAUSED)
            engine.seekTo(position)
    }

    fun setShuffleMode(mode: Int) {
        engine?.onSetShuffleMode(mode)
    }

    fun getRepeatMode(): Int? = engine?.repeatMode

    /** The notification was tapped: the app opens as its launcher starts it. */
    fun openNowPlaying() {
        val context = context ?: return
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun addCallback(callback: PlaybackCallback) {
        callbacks.add(callback)
        // When the service is not yet bound, onServiceConnected pushes the state instead.
        service?.pushStateTo(callback)
    }

    fun removeCallback(callback: PlaybackCallback) {
        callbacks.remove(callback)
    }

    fun dispatch(call: PlaybackCallback.() -> Any) {
        // Iterates a copy, so a callback can add or remove callbacks during the call.
        ArrayList(callbacks).forEach { it.call() }
    }

    /**
     * Starts the current track on the engine it needs: casting keeps the cast engine, a radio
     * station streams through PlaybackManager, anything else plays locally.
     */
    private fun startCurrentTrack() {
        val service = service
        if (service == null) {
            // Only a flag is kept. The queue has already been replaced, so the bound start plays
            // whatever is current then.
            startWhenBound = true
            context?.let {
                val intent = Intent(it, AudioService::class.java)
                // On Android 8+ the service then has to go to the foreground, which it does once
                // the track plays.
                ContextCompat.startForegroundService(it, intent)
                // BIND_AUTO_CREATE creates the service for the bind if the start has not yet done
                // so.
                it.bindService(intent, this, Context.BIND_AUTO_CREATE)
            }
            return
        }
        val track = currentTrack ?: return
        val wanted = when {
            // Once casting, every track, radio stations included, stays on the cast engine.
            service.engine === CastEngine.INSTANCE -> CastEngine.INSTANCE
            track is RadioStation -> PlaybackManager.INSTANCE
            else -> LocalEngine
        }
        if (service.engine !== wanted) service.switchEngine(wanted, false)
        // Every start plays from position 0.
        service.engine.playTrack(track, 0)
    }

    /** The service stopped playback and ends: the bind goes with it, and the next play binds again. */
    fun unbind() {
        // Guards against a second unbindService, which throws IllegalArgumentException for a
        // connection that is no longer registered.
        service ?: return
        service = null
        context?.unbindService(this)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The cast only works for a binder from AudioService in this process.
        service = (binder as AudioService.ServiceBinder).getService()
        callbacks.forEach { service?.pushStateTo(it) }
        if (startWhenBound) {
            startWhenBound = false
            startCurrentTrack()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // The connection stays registered, so the system calls onServiceConnected again if the
        // service comes back. startWhenBound is kept.
        service = null
    }
}
