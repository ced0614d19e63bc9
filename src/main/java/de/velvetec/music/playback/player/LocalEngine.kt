/*
 * Plays local media with two MediaPlayer instances for gapless playback. The active one plays the
 * current track, while the inactive one prepares the following track and is chained behind it with
 * setNextMediaPlayer. playTrack resets both and prepares the active player; onPrepared then seeks,
 * starts and begins the preload. When a track ends, onCompletion advances the queue, swaps the
 * roles and preloads again into the freed player. Queue, repeat, shuffle and session-state changes
 * redo the preload, and audio focus changes pause, resume or duck the active player.
 */
package de.velvetec.music.playback.player

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.PowerManager
import android.support.v4.media.session.PlaybackStateCompat
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.playback.common.PositionUpdater
import de.velvetec.music.util.closeAudioEffectSession
import de.velvetec.music.util.launchInBackground
import de.velvetec.music.util.openAudioEffectSession
import de.velvetec.music.util.prepareDataSource

object LocalEngine : AudioEngine(), AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * activePlayerIndex picks the active player and the other index the inactive one. With index 0
     * the active player is players[0] and the inactive one players[1]; switchPlayers flips both at
     * once.
     */
    private var players = arrayOfNulls<MediaPlayer>(2)
    /**
     * The URI the active player holds, compared with the controller's current track to decide
     * whether preloading may go on.
     */
    private var currentUri: Uri? = null
    private var nextUri: Uri? = null
    private var activePlayerIndex = 0
    val activePlayer get() = players[activePlayerIndex]
    private val inactivePlayer get() = players[if(activePlayerIndex == 0) 1 else 0]
    private var audioManager: AudioManager? = null
    private var resumeOnFocusGain = false
    /**
     * Start offset in milliseconds, applied in onPrepared once the active player is ready.
     */
    private var trackPosition: Long? = null
    /** False after a pause, so that a track paused while it was still being prepared stays paused. */
    private var startWhenPrepared = true
    private var positionUpdater: PositionUpdater? = null

    private fun switchPlayers() {
        activePlayerIndex = if (activePlayerIndex == 0) 1 else 0
    }

    private fun isCurrentTrackLoaded(): Boolean {
        // Besides a matching URI, this needs a following track to preload (repeat all wraps to the
        // first), or a paused or stopped state. So it is false on the last track while playing
        // without repeat all, which stops preloading.
        return (PlaybackController.nextTrack != null || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED) && currentUri == PlaybackController.currentTrack?.uri
    }

    private fun loadTrack() {
        // When stopped, the current track is prepared; otherwise the next one, if there is one.
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            nextUri = PlaybackController.currentTrack!!.uri
            inactivePlayer?.prepareDataSource(this, nextUri!!)
        } else {
            // The last track has no next one without repeat all: nothing to preload.
            val next = PlaybackController.nextTrack ?: return
            nextUri = next.uri
            inactivePlayer?.prepareDataSource(this, next.uri)
        }
    }

    /**
     * A queue, repeat or shuffle change can alter which track follows, so the preloaded player is
     * reset and loaded again. Nothing happens while the current track is not loaded.
     */
    private fun resetPlayer() {
        if (isCurrentTrackLoaded()) {
            inactivePlayer?.reset()
            loadTrack()
        }
    }

    /**
     * Playback starts in onPrepared once the active player reports ready, which also seeks to the
     * stored position. Setting startWhenPrepared here undoes an earlier pause.
     */
    override fun playTrack(track: MediaEntity, position: Long) {
        trackPosition = position
        startWhenPrepared = true

        val uri = track.uri
        if (activePlayer?.isPlaying == true) {
            activePlayer?.closeAudioEffectSession(service)
            activePlayer?.stop()
        }
        if (inactivePlayer?.isPlaying == true) {
            inactivePlayer?.stop()
        }
        launchInBackground {
            activePlayer?.reset()
            inactivePlayer?.reset()
            activePlayer?.prepareDataSource(LocalEngine, uri)
        }
    }

    override fun onQueueChanged(newQueue: List<MediaEntity>, shuffled: Boolean) {
        resetPlayer()
    }

    override fun onTrackMoved(from: Int, to: Int) {
        resetPlayer()
    }

    override fun onRepeatModeChanged(mode: Int) {
        resetPlayer()
    }

    override fun onShuffleModeChanged(mode: Int) {
        resetPlayer()
    }

    override fun onSessionStateChanged(state: Int) {
        super.onSessionStateChanged(state)
        resetPlayer()
    }

    /**
     * Positions are in milliseconds, and a target past the track length moves to the next track:
     * 200000 on a 180000 ms track skips forward. Running playback is paused for the seek and
     * started again after it.
     */
    override fun seekTo(position: Long) {
        val positionMs = position.toInt()
        resumeOnFocusGain = isPlaying()
        activePlayer?.pause()
        if (positionMs <= activePlayer!!.duration) {
            activePlayer?.seekTo(positionMs)
            if (resumeOnFocusGain) {
                activePlayer?.start()
            }
        } else {
            // Seeking past the end of the track
            skipForward()
        }
    }

    /**
     * Starts only when not already playing and, if focus is asked for, only when it is granted;
     * otherwise nothing changes.
     */
    fun resume(requestFocus: Boolean) {
        startWhenPrepared = true
        // Focus is requested even when not required, as `or` does not short-circuit
        if (!isPlaying() && (!requestFocus or requestAudioFocus())) {
            activePlayer?.start()
            state = PlaybackStateCompat.STATE_PLAYING
            positionUpdater?.setRunning(true)
        }
    }

    /**
     * Focus is kept when abandonFocus is false, as on a focus loss, so a later focus gain can
     * resume playback.
     */
    fun pause(abandonFocus: Boolean) {
        startWhenPrepared = false
        if (abandonFocus) {
            abandonAudioFocus()
        }
        positionUpdater?.setRunning(false)
        activePlayer?.pause()
        state = PlaybackStateCompat.STATE_PAUSED
    }

    /**
     * Must run before any focus call, since requestAudioFocus and abandonAudioFocus rely on the
     * audioManager set here.
     */
    override fun connect() {
        audioManager = service!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        positionUpdater = PositionUpdater(this)
    }

    override fun disconnect() {
        super.disconnect()
        positionUpdater?.setRunning(false)
        positionUpdater = null
        players.fill(null)
        activePlayerIndex = 0
        trackPosition = 0
        nextUri = null
        currentUri = null
    }

    /**
     * Both players report to this object, so each callback compares its player with activePlayer
     * to tell the playing one from the preloading one.
     */
    override fun createPlayers() {
        players[0] = MediaPlayer().apply {
            setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK)
            setOnPreparedListener(LocalEngine)
            setOnCompletionListener(LocalEngine)
            setOnErrorListener(LocalEngine)
        }
        players[1] = MediaPlayer().apply {
            setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK)
            setOnPreparedListener(LocalEngine)
            setOnCompletionListener(LocalEngine)
            setOnErrorListener(LocalEngine)
        }
    }

    override fun releasePlayers() {
        players.map { it?.release() }
    }

    override fun play() {
        resume(true)
    }

    override fun pause() {
        pause(true)
    }

    /**
     * Stops both players, the preloading one too. stopQuietly below does the same but ends in
     * STATE_NONE instead of STATE_STOPPED.
     */
    override fun stop() {
        abandonAudioFocus()
        activePlayer?.closeAudioEffectSession(service)
        positionUpdater?.setRunning(false)
        players.map { it?.stop() }
        state = PlaybackStateCompat.STATE_STOPPED
    }

    override fun stopQuietly() {
        abandonAudioFocus()
        activePlayer?.closeAudioEffectSession(service)
        positionUpdater?.setRunning(false)
        players.map { it?.stop() }
        state = PlaybackStateCompat.STATE_NONE
    }

    /**
     * MediaPlayer throws IllegalStateException when queried in some states; those cases read as
     * not playing here, and getPosition below reads them as 0.
     */
    override fun isPlaying(): Boolean {
        return try {
            activePlayer?.run {
                this.isPlaying
            } ?: false
        } catch (e: IllegalStateException) {
            false
        }
    }

    override fun getPosition(): Long {
        return try {
            activePlayer?.currentPosition?.toLong() ?: 0L
        }catch (_: IllegalStateException){
            0L
        }
    }

    /**
     * While ducking both channels get 0.5; otherwise both get 1.
     */
    private fun duckVolume(duck: Boolean) =
            activePlayer?.setVolume(if (duck) .5f else 1f, if (!duck) 1f else 0.5f)

    fun requestAudioFocus(): Boolean {
        return audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonAudioFocus(): Int {
        return audioManager!!.abandonAudioFocus(this)
    }

    /**
     * Transient and permanent loss both pause without giving up focus and remember that playback
     * was running. A later gain resumes it and restores full volume, which also ends any ducking.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> duckVolume(true)
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (isPlaying()) {
                resumeOnFocusGain = true
                pause(false)
            }
            AudioManager.AUDIOFOCUS_LOSS -> if (isPlaying()) {
                resumeOnFocusGain = true
                pause(false)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false
                    resume(false)
                }

                duckVolume(false)
            }
        }
    }

    /**
     * A track that ends with nothing loaded after it, such as the last one without repeat all, is
     * rewound and paused instead of advanced. In the stopped state the queue is not advanced;
     * repeat mode is set to none instead.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        mp?.closeAudioEffectSession(service)
        if (!isCurrentTrackLoaded()) {
            seekTo(0)
            state = PlaybackStateCompat.STATE_PAUSED
        } else {
            if (state != PlaybackStateCompat.STATE_STOPPED) {
                PlaybackQueue.INSTANCE.next()
                currentUri = PlaybackController.currentTrack?.uri
            } else {
                service?.transportControls?.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE)
            }
            // The chained player has already taken over, so the indices swap to make it active,
            // before the state change reloads the inactive one.
            switchPlayers()
            activePlayer?.openAudioEffectSession(service)
            state = PlaybackStateCompat.STATE_PLAYING

            // The player that just finished is now the inactive one, so it is reset and used to
            // preload the track after the new one.
            inactivePlayer?.reset()
            if (isCurrentTrackLoaded()) {
                loadTrack()
            }
        }
    }

    /**
     * Only IO and malformed-media errors on the active player publish STATE_ERROR. Returning true
     * marks every error as handled, so MediaPlayer does not call onCompletion for it.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        if (what == MediaPlayer.MEDIA_ERROR_IO || what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            if (mp == activePlayer)
                state = PlaybackStateCompat.STATE_ERROR
        }
        return true
    }

    override fun onPrepared(mp: MediaPlayer?) {
        if (mp == activePlayer) {
            // A null trackPosition starts from 0. currentUri is recorded before the check below,
            // which compares it with the current track.
            mp?.seekTo(trackPosition?.toInt() ?: 0)
            mp?.openAudioEffectSession(service)
            if (startWhenPrepared) play()
            currentUri = PlaybackController.currentTrack?.uri
            if (isCurrentTrackLoaded()) {
                loadTrack()
            }
        } else {
            // Chain the prepared player for gapless playback; failures are ignored
            try {
                activePlayer?.setNextMediaPlayer(mp)
            } catch (_: Exception) {
            }
        }
    }
}
