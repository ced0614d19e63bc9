package de.velvetec.music.playback.player;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.playback.AudioService;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.playback.PlaybackQueue;

/**
 * Base of the three engines (local files, streams, cast). It is the media session's callback and
 * listens to the queue while attached to the service; state changes are relayed to the service.
 */
public abstract class AudioEngine extends MediaSessionCompat.Callback implements PlaybackQueue.QueueListener {
    private AudioService service;
    private int state = PlaybackStateCompat.STATE_NONE;
    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    private int shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE;

    public final AudioService getService() {
        return service;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
        // The new state is stored first, so getState() inside the relay already returns it.
        onSessionStateChanged(state);
    }

    public final int getRepeatMode() {
        return repeatMode;
    }

    public final int getShuffleMode() {
        return shuffleMode;
    }

    /**
     * The service is set before the queue listener and the engine's set-up, so queue events and
     * state reports from connect() or createPlayers() already reach it.
     */
    public final void attach(AudioService service) {
        this.service = service;
        PlaybackQueue.INSTANCE.addListener(this);
        connect();
        // Runs after connect(), which is the one-time set-up the players depend on.
        createPlayers();
    }

    public void disconnect() {
        PlaybackQueue.INSTANCE.removeListener(this);
        // Players are released while the service is still set, so a state reported during release
        // still reaches it.
        releasePlayers();
        // From here on every relay to the service is skipped until the next attach.
        service = null;
    }

    /** Starts the given track at the given position. */
    public abstract void playTrack(MediaEntity track, long position);

    /** One-time set-up after attach, before the players are created. */
    protected abstract void connect();

    protected abstract void createPlayers();

    protected abstract void releasePlayers();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    /** Stops without reporting the stopped state that would end the service. */
    public abstract void stopQuietly();

    public abstract void seekTo(long position);

    public abstract boolean isPlaying();

    public abstract long getPosition();

    public void updatePosition(long position) {
        // Position reports while detached are dropped.
        if (service != null) {
            service.onSeekTo(position);
        }
    }

    protected void onSessionStateChanged(int state) {
        if (service != null) {
            service.onSetState(state);
        }
    }

    public void onRepeatModeChanged(int mode) {
    }

    public void onShuffleModeChanged(int mode) {
    }

    /** The track has finished: the queue goes on to the next one. */
    protected void onPlaybackCompleted() {
        // A finished track advances through the same controller call as a user skip.
        skipForward();
    }

    public void skipForward() {
        PlaybackController.INSTANCE.next();
    }

    public void skipBackward() {
        PlaybackController.INSTANCE.previous();
    }

    @Override
    public void onPlay() {
        play();
    }

    /** "Play X" from an assistant or a car, as the session's actions advertise. */
    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        PlaybackController.INSTANCE.playFromSearch(query, extras);
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        // The controller always gets a bundle: null extras become the empty bundle.
        PlaybackController.INSTANCE.playFromUri(uri, extras != null ? extras : Bundle.EMPTY);
    }

    @Override
    public void onPause() {
        // The engine pauses before the service hears of it.
        pause();
        if (service != null) {
            service.onPause();
        }
    }

    @Override
    public void onStop() {
        stop();
        if (service != null) {
            service.onStop();
        }
    }

    @Override
    public void onSeekTo(long position) {
        seekTo(position);
    }

    @Override
    public void onSkipToNext() {
        skipForward();
        if (service != null) {
            // Next is reported to the service only after the queue has moved on.
            service.onSkipNext();
        }
    }

    @Override
    public void onSkipToPrevious() {
        skipBackward();
    }

    @Override
    public void onSetRepeatMode(int repeatMode) {
        // Stored before the hook runs, so getRepeatMode() there returns the new mode.
        this.repeatMode = repeatMode;
        onRepeatModeChanged(repeatMode);
        if (service != null) {
            service.onSetRepeatMode(repeatMode);
        }
    }

    @Override
    public void onSetShuffleMode(int shuffleMode) {
        this.shuffleMode = shuffleMode;
        // The queue reorders before the subclass hook and the service see the new mode.
        PlaybackQueue.INSTANCE.setShuffleMode(shuffleMode);
        onShuffleModeChanged(shuffleMode);
        if (service != null) {
            service.onSetShuffleMode(shuffleMode);
        }
    }
}
