/*
 * Drives a single ExoPlayer for the audio service and mirrors its events into session playback
 * states through setState. The static initializer builds the only instance and stores it in
 * INSTANCE, and all working state lives in static fields. The expected order is connect, then
 * createPlayers, then playTrack: connect builds the data-source factories, handler, AudioManager
 * and position updater; createPlayers builds the player from the track selector; and playTrack
 * prepares a progressive source on it. Player callbacks map player states to session states and
 * start or stop the position updater, focus callbacks pause, resume or duck, and disconnect drops
 * the references.
 */
package de.velvetec.music.playback.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.playback.AudioService;
import de.velvetec.music.playback.common.PlayerEventListener;
import de.velvetec.music.playback.common.PositionUpdater;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("StaticFieldLeak")
public final class PlaybackManager extends AudioEngine implements AudioManager.OnAudioFocusChangeListener, PlayerEventListener {
    /**
     * Assigned by the private constructor, which only the static initializer calls, so it holds
     * the one instance from class load on.
     */
    public static PlaybackManager INSTANCE;

    /**
     * Null until createPlayers and again after disconnect; most methods copy it into a local and
     * skip their work when it is null, so they do nothing before the player exists.
     */
    private static SimpleExoPlayer                  player;
    private static AudioManager                     audioManager;
    /**
     * Set on focus loss while playing and consumed on the next AUDIOFOCUS_GAIN; seekTo also
     * overwrites it with its own was-playing check, so a seek between focus loss and gain replaces
     * the pending value.
     */
    private static boolean                          resumeOnFocusGain;

    /**
     * Built in connect and cleared in disconnect; createPlayers and playTrack read these, so they
     * depend on connect having run.
     */
    private static AdaptiveTrackSelection.Factory   trackSelectionFactory;
    private static DefaultTrackSelector             trackSelector;
    private static HttpDataSource.Factory           httpDataSourceFactory;
    private static ExtractorsFactory                extractorsFactory;

    /**
     * Bound to the looper of the thread that ran connect; the media source events of each track
     * are delivered on it.
     */
    private static Handler                          handler;
    private static PositionUpdater                  positionUpdater;

    static {
        new PlaybackManager();
    }

    private PlaybackManager() {
        INSTANCE = this;
    }

    /**
     * Ducked playback runs at half volume (0.5) and normal playback at full volume (1.0); without
     * a player nothing changes.
     */
    private final void setPlayerVolume(boolean ducked) {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            if (ducked) {
                currentPlayer.setVolume(0.5F);
                return;
            }
            currentPlayer.setVolume(1.0F);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        PlayerEventListener.PlayerEventListenerDefaults.onPositionDiscontinuity(this);
    }

    /**
     * A null exception gives a null type, which matches none of the branches, so the state is left
     * unchanged.
     */
    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // A source error only changes the state; renderer and unexpected errors are also reported to Crashlytics
        Integer type = exception != null ? Integer.valueOf(exception.type) : null;
        // Source and renderer errors always move the state to STATE_ERROR, while an unexpected
        // error does so only when nothing is playing.
        if (Intrinsics.areEqual(type, ExoPlaybackException.TYPE_SOURCE)) {
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        if (Intrinsics.areEqual(type, ExoPlaybackException.TYPE_RENDERER)) {
            Crashlytics.logException(exception.getRendererException());
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        if ((Intrinsics.areEqual(type, ExoPlaybackException.TYPE_UNEXPECTED)) && (!isPlaying())) {
            Crashlytics.logException(exception.getUnexpectedException());
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        PlayerEventListener.PlayerEventListenerDefaults.onTracksChanged(this, trackGroups, trackSelections);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
        PlayerEventListener.PlayerEventListenerDefaults.onPlaybackParametersChanged(this, parameters);
    }

    /**
     * The reason is dropped; the default handler receives only the timeline and manifest.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        PlayerEventListener.PlayerEventListenerDefaults.onTimelineChanged(this, timeline, manifest);
    }

    @Override
    public void playTrack(MediaEntity track, long startPosition) {
        Intrinsics.checkParameterIsNotNull(track, "track");
        // The source is built from the factories set up in connect, so connect has to run before
        // the first track starts.
        MediaSource source = new ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(track.getUri()));
        // Registers this object for the source's load events, delivered on the handler's thread;
        // onLoadError then forwards the IOException to the shared default.
        source.addEventListener(handler, this);
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            // A track already set to play is first paused and stopped, so the previous source
            // halts before the new one is prepared.
            if (currentPlayer.getPlayWhenReady()) {
                currentPlayer.setPlayWhenReady(false);
                currentPlayer.stop();
            }
            // Preparing with both reset flags discards the old position and state, and the seek
            // then moves to startPosition, so playTrack(track, 30000) starts 30 seconds in; with
            // no player the source is built but never used.
            currentPlayer.prepare(source, true, true);
            currentPlayer.seekTo(startPosition);
            currentPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        PlayerEventListener.PlayerEventListenerDefaults.onLoadError(this, error);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Loading more media while the player is ready does not interrupt playback.
        if (isLoading && player.getPlaybackState() != Player.STATE_READY) {
            setState(PlaybackStateCompat.STATE_BUFFERING);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        PositionUpdater updater;
        // Player states map to session states: ENDED becomes SKIPPING_TO_NEXT and counts as
        // completion, READY becomes PLAYING or PAUSED depending on playWhenReady, BUFFERING stays
        // BUFFERING, and IDLE becomes NONE. Only READY with playWhenReady keeps the position
        // updater running.
        switch (playbackState) {
            case Player.STATE_ENDED:
                setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
                updater = positionUpdater;
                if (updater != null) {
                    updater.setRunning(false);
                }
                // By the time completion handling runs, the state is already SKIPPING_TO_NEXT and
                // the updater has stopped.
                onPlaybackCompleted();
                return;
            case Player.STATE_READY:
                if (playWhenReady) {
                    setState(PlaybackStateCompat.STATE_PLAYING);
                    updater = positionUpdater;
                    if (updater != null) {
                        updater.setRunning(true);
                    }
                } else {
                    setState(PlaybackStateCompat.STATE_PAUSED);
                    updater = positionUpdater;
                    if (updater != null) {
                        updater.setRunning(false);
                    }
                }
                return;
            case Player.STATE_BUFFERING:
                setState(PlaybackStateCompat.STATE_BUFFERING);
                return;
            case Player.STATE_IDLE:
                setState(PlaybackStateCompat.STATE_NONE);
                updater = positionUpdater;
                if (updater != null) {
                    updater.setRunning(false);
                }
            // IDLE falls through to default, which only returns.
            default:
                return;
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // Remembers whether playback was running, so the seek is made while paused and playback
        // resumes only if it was; seeking a paused track from 10 s to 60 s leaves it paused at 60
        // s.
        resumeOnFocusGain = isPlaying();
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setPlayWhenReady(false);
            currentPlayer.seekTo(positionMs);
            if (resumeOnFocusGain) {
                currentPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Does nothing while already playing; with requireFocus false it starts even when the focus
     * request is refused.
     */
    public final void play(boolean requireFocus) {
        // Focus is requested on every call, but only has to be granted when requireFocus is set
        if (!isPlaying() && (!requireFocus | requestAudioFocus())) {
            SimpleExoPlayer currentPlayer = player;
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Passing false keeps the focus request registered, so focus-gain callbacks still arrive; the
     * focus-loss path relies on this to resume later.
     */
    public final void setPaused(boolean abandonFocus) {
        if (abandonFocus) {
            abandonAudioFocus();
        }
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void connect() {
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        AudioService service = getService();
        // The user agent comes from the service package name; the two 8000 values are the connect
        // and read timeouts in milliseconds, and true allows redirects between HTTP and HTTPS.
        httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(service, service != null ? service.getPackageName() : null), null, 8000, 8000, true);
        extractorsFactory = new DefaultExtractorsFactory();
        handler = new Handler(Looper.myLooper());
        // requestAudioFocus and abandonAudioFocus need this manager; without a service it stays
        // null and those methods throw.
        audioManager = (AudioManager)(service != null ? service.getSystemService(Context.AUDIO_SERVICE) : null);
        positionUpdater = new PositionUpdater(this);
    }

    @Override
    public void disconnect() {
        // The updater is stopped before its reference is dropped, so it no longer runs after
        // disconnect.
        super.disconnect();
        PositionUpdater updater = positionUpdater;
        if (updater != null) {
            updater.setRunning(false);
        }
        positionUpdater = null;
        trackSelectionFactory = null;
        trackSelector = null;
        httpDataSourceFactory = null;
        extractorsFactory = null;
        handler = null;
        // Only the reference is cleared here; the player is released by releasePlayers, which has
        // to run first for that to happen.
        player = null;
    }

    @Override
    protected void createPlayers() {
        AudioService service = getService();
        // A missing service throws before the player is built; the track selector comes from
        // connect, which therefore has to run earlier.
        if (service == null) {
            Intrinsics.throwNpe();
        }
        player = new SimpleExoPlayer.Builder(service).setTrackSelector(trackSelector).build();
        // Registers this object for player events; releasePlayers unregisters it before
        // releasing.
        player.addListener(this);
    }

    @Override
    protected void releasePlayers() {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            // The listener is removed before release so a released player sends no callbacks here;
            // the field keeps pointing at the released player until disconnect.
            currentPlayer.removeListener(this);
            currentPlayer.release();
        }
    }

    @Override
    public void play() {
        // Public play requires focus to be granted before playback starts.
        play(true);
    }

    @Override
    public void pause() {
        // A user pause gives up audio focus, unlike a pause caused by focus loss.
        setPaused(true);
    }

    @Override
    public void stop() {
        // stopQuietly halts the player and drops focus without changing the state; stop then
        // reports STATE_STOPPED on top.
        stopQuietly();
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Focus lost: pause but keep the focus request, resume once it is regained
                if (isPlaying()) {
                    resumeOnFocusGain = true;
                    setPaused(false);
                }
                return;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    play(false);
                }
                // Full volume is restored on every focus gain, undoing an earlier duck whether or
                // not playback resumes.
                setPlayerVolume(false);
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducked loss keeps playing at half volume and falls through to default, which
                // returns.
                setPlayerVolume(true);
            default:
                return;
        }
    }

    @Override
    public void stopQuietly() {
        // Focus is abandoned first, which throws before connect has run because audioManager is
        // still null.
        abandonAudioFocus();
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setPlayWhenReady(false);
            currentPlayer.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        SimpleExoPlayer currentPlayer = player;
        // Counts as playing only when playWhenReady is set and the player is ready. Buffering with
        // playWhenReady still reads as not playing.
        return ((currentPlayer != null) && (currentPlayer.getPlayWhenReady())) && (player != null) && (player.getPlaybackState() == Player.STATE_READY);
    }

    public final boolean requestAudioFocus() {
        boolean granted = true;
        AudioManager manager = audioManager;
        if (manager == null) {
            Intrinsics.throwNpe();
        }
        // Asks for full focus on the music stream; the request counts as granted only when it is
        // granted at once.
        if (manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            granted = false;
        }
        return granted;
    }

    @Override
    public long getPosition() {
        // Reports 0 when no player exists.
        long position = 0L;
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            position = currentPlayer.getCurrentPosition();
        }
        return position;
    }

    public final int abandonAudioFocus() {
        AudioManager manager = audioManager;
        if (manager == null) {
            Intrinsics.throwNpe();
        }
        // Returns the AudioManager result code from abandoning focus for this listener.
        return manager.abandonAudioFocus(this);
    }
}
