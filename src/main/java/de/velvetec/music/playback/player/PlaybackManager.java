package de.velvetec.music.playback.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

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
    public static PlaybackManager INSTANCE;

    private static SimpleExoPlayer                  player;
    private static AudioManager                     audioManager;
    private static boolean                          resumeOnFocusGain;

    private static AdaptiveTrackSelection.Factory   DataSourceFactory;
    private static DefaultTrackSelector             cacheDataSource;
    private static HttpDataSource.Factory           httpDataSourceFactory;
    private static ExtractorsFactory                extractorsFactory;

    private static Handler                          handler;
    private static PositionUpdater                  notifier;

    static {
        new PlaybackManager();
    }

    private PlaybackManager() {
        INSTANCE = this;
    }

    /**
     * Halves the output volume while ducked and restores full volume otherwise; does nothing
     * before a player exists.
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

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // Error type 0 only changes the state; types 1 and 2 are also reported to Crashlytics
        Integer type = exception != null ? Integer.valueOf(exception.type) : null;
        // Type 0 and type 1 errors always move the state to 7, while a type 2 error does so only
        // when nothing is playing.
        if (Intrinsics.areEqual(type, Integer.valueOf(0))) {
            setState(7);
            return;
        }
        if (Intrinsics.areEqual(type, Integer.valueOf(1))) {
            Crashlytics.logException(exception.getRendererException());
            setState(7);
            return;
        }
        if ((Intrinsics.areEqual(type, Integer.valueOf(2))) && (!isPlaying())) {
            Crashlytics.logException(exception.getUnexpectedException());
            setState(7);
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
        source.addEventListener(handler, this);
        if (player != null) {
            SimpleExoPlayer currentPlayer = player;
            // An active player is paused and stopped before the new source is handed over, so the
            // previous track does not keep playing.
            if ((currentPlayer != null) && (currentPlayer.getPlayWhenReady())) {
                SimpleExoPlayer previousPlayer = player;
                if (previousPlayer != null) {
                    previousPlayer.setPlayWhenReady(false);
                }
                previousPlayer = player;
                if (previousPlayer != null) {
                    previousPlayer.stop();
                }
            }
        }
        SimpleExoPlayer nextPlayer = player;
        if (nextPlayer != null) {
            // Both flags are passed as true when the new source is prepared, and playback then
            // starts as soon as the player is ready.
            nextPlayer.prepare(source, true, true);
            nextPlayer.seekTo(startPosition);
        }
        nextPlayer = player;
        if (nextPlayer != null) {
            nextPlayer.setPlayWhenReady(true);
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
            setState(6);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        PositionUpdater updater;
        // Player states map to service states: 4 becomes 10 and counts as completion, 3 becomes 3
        // or 2 depending on playWhenReady, 2 becomes 6, and 1 becomes 0. Only 3 with playWhenReady
        // keeps the position updater running.
        switch (playbackState) {
            case 4:
                setState(10);
                updater = notifier;
                if (updater != null) {
                    updater.setRunning(false);
                }
                // The updater is stopped before onPlaybackCompleted runs, so position ticks stop
                // before the next track is chosen.
                onPlaybackCompleted();
                return;
            case 3:
                if (playWhenReady) {
                    setState(3);
                    updater = notifier;
                    if (updater != null) {
                        updater.setRunning(true);
                    }
                } else {
                    setState(2);
                    updater = notifier;
                    if (updater != null) {
                        updater.setRunning(false);
                    }
                }
                return;
            case 2:
                setState(6);
                return;
            case 1:
                setState(0);
                updater = notifier;
                if (updater != null) {
                    updater.setRunning(false);
                }
            // Case 1 falls through to default, which only returns.
            default:
                return;
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // This reuses the focus-resume flag to remember whether playback was running. As a side
        // effect, a later focus gain can resume playback after a seek.
        resumeOnFocusGain = isPlaying();
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            // Playback is paused during the seek and resumed afterwards only if it was playing
            // before.
            currentPlayer.setPlayWhenReady(false);
        }
        currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.seekTo(positionMs);
        }
        if (resumeOnFocusGain) {
            currentPlayer = player;
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(true);
            }
        }
    }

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
     * Focus is given up only on request; pausing for a transient focus loss passes false so the
     * focus listener stays registered.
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
        // Nothing may use the player or focus before this runs. The HTTP factory is given 8000 for
        // both of its numeric arguments.
        DataSourceFactory = new AdaptiveTrackSelection.Factory();
        cacheDataSource = new DefaultTrackSelector(DataSourceFactory);
        AudioService contextService = getService();
        AudioService packageService = getService();
        httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent((Context)contextService, packageService != null ? packageService.getPackageName() : null), null, 8000, 8000, true);
        extractorsFactory = (ExtractorsFactory) new DefaultExtractorsFactory();
        handler = new Handler(Looper.myLooper());
        AudioService audioService = getService();
        // The audio manager stays null without a service, and the focus calls below then fail
        // their null check.
        audioManager = (AudioManager)(audioService != null ? audioService.getSystemService("audio") : null);
        notifier = new PositionUpdater((AudioEngine)this);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        PositionUpdater updater = notifier;
        if (updater != null) {
            updater.setRunning(false);
        }
        notifier = (PositionUpdater)null;
        DataSourceFactory = (AdaptiveTrackSelection.Factory)null;
        cacheDataSource = (DefaultTrackSelector)null;
        httpDataSourceFactory = (HttpDataSource.Factory)null;
        extractorsFactory = (ExtractorsFactory)null;
        // The audio manager and INSTANCE are not cleared here.
        handler = (Handler)null;
        handler = (Handler)null;
        player = (SimpleExoPlayer)null;
    }

    @Override
    protected void createPlayers() {
        AudioService service = getService();
        if (service == null) {
            // Fails when no service is attached; the player cannot be built without a Context.
            Intrinsics.throwNpe();
        }
        player = new SimpleExoPlayer.Builder((Context)service).setTrackSelector(cacheDataSource).build();
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            // Registers this object for player events; releasePlayers unregisters it before
            // releasing.
            currentPlayer.addListener((Player.EventListener)this);
        }
    }

    @Override
    protected void releasePlayers() {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.removeListener((Player.EventListener)this);
        }
        currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.release();
        }
    }

    @Override
    public void play() {
        play(true);
    }

    @Override
    public void pause() {
        setPaused(true);
    }

    @Override
    public void stop() {
        stopQuietly();
        setState(1);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case -2:
            case -1:
                // Focus lost: pause but keep the focus request, resume once it is regained
                if (isPlaying()) {
                    // Both permanent and transient loss take this path. The flag is set only when
                    // audio was playing, so a pause the user made is not undone on regain.
                    resumeOnFocusGain = true;
                    setPaused(false);
                }
                return;
            case 1:
                // play(false) does not ask for focus again, because focus has just been granted.
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    play(false);
                }
                // A focus gain always undoes any earlier ducking.
                setPlayerVolume(false);
                return;
            case -3:
                // Ducked loss keeps playing at half volume; case -3 falls through to default,
                // which returns.
                setPlayerVolume(true);
            default:
                return;
        }
    }

    @Override
    public void stopQuietly() {
        // Focus is given up before playback stops, so other apps get audio back straight away.
        abandonAudioFocus();
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setPlayWhenReady(false);
        }
        currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        SimpleExoPlayer currentPlayer = player;
        // Counts as playing only when playWhenReady is set and the player is in state 3. Buffering
        // with playWhenReady still reads as not playing.
        return ((currentPlayer != null) && (currentPlayer.getPlayWhenReady())) && (player != null) && (player.getPlaybackState() == 3);
    }

    public final boolean requestAudioFocus() {
        boolean granted = true;
        AudioManager manager = audioManager;
        if (manager == null) {
            Intrinsics.throwNpe();
        }
        // Asks for focus on stream 3 with focus kind 1; the request counts as granted only when
        // the result is 1.
        if (manager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)this, 3, 1) != 1) {
            granted = false;
        }
        return granted;
    }

    @Override
    public long getPosition() {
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
        return manager.abandonAudioFocus(this);
    }
}
