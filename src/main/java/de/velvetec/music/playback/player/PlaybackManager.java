package de.velvetec.music.playback.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.android.a.d.h;
import com.google.android.a.e_2;
import com.google.android.a.g.e;
import com.google.android.a.g.l;
import com.google.android.a.g_2;
import com.google.android.a.i.f;
import com.google.android.a.i.g;
import com.google.android.a.j.i;
import com.google.android.a.k.r;
import com.google.android.a.q;
import com.google.android.a.w;
import com.google.android.a.x;

import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.playback.AudioService;
import de.velvetec.music.playback.common.PlayerEventListener;
import de.velvetec.music.playback.common.PositionUpdater;

import java.io.IOException;

@SuppressLint("StaticFieldLeak")
public final class PlaybackManager extends AudioEngine implements AudioManager.OnAudioFocusChangeListener, PlayerEventListener {
    public static PlaybackManager INSTANCE;

    private static w                                player;
    private static AudioManager                     audioManager;
    private static boolean                          resumeOnFocusGain;

    private static com.google.android.a.i.a_2.a_3   DataSourceFactory;
    private static com.google.android.a.i.c_2       cacheDataSource;
    private static com.google.android.a.j.d_2.a_2   httpDataSourceFactory;
    private static h                                extractorsFactory;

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
        w currentPlayer = player;
        if (currentPlayer != null) {
            if (ducked) {
                currentPlayer.a(0.5F);
                return;
            }
            currentPlayer.a(1.0F);
        }
    }

    @Override
    public void a() {
        PlayerEventListener.PlayerEventListenerDefaults.a(this);
    }

    @Override
    public void a(e_2 exception) {
        // Error type 0 only changes the state; types 1 and 2 are also reported to Crashlytics
        Integer type = exception != null ? Integer.valueOf(exception.a) : null;
        // Type 0 and type 1 errors always move the state to 7, while a type 2 error does so only
        // when nothing is playing.
        if (kotlin.f.b.h.a(type, Integer.valueOf(0))) {
            updatePlaybackState(7);
            return;
        }
        if (kotlin.f.b.h.a(type, Integer.valueOf(1))) {
            Crashlytics.logException(exception.a());
            updatePlaybackState(7);
            return;
        }
        if ((kotlin.f.b.h.a(type, Integer.valueOf(2))) && (!isPlaying())) {
            Crashlytics.logException(exception.b());
            updatePlaybackState(7);
        }
    }

    @Override
    public void a(l trackGroups, g trackSelections) {
        PlayerEventListener.PlayerEventListenerDefaults.a(this, trackGroups, trackSelections);
    }

    @Override
    public void a(q parameters) {
        PlayerEventListener.PlayerEventListenerDefaults.a(this, parameters);
    }

    @Override
    public void a(x timeline, Object manifest) {
        PlayerEventListener.PlayerEventListenerDefaults.a(this, timeline, manifest);
    }

    @Override
    protected void startPlayback(MediaEntity track, long startPosition) {
        kotlin.f.b.h.b(track, "track");
        // The source is built from the factories set up in initComponents, so initComponents has
        // to run before the first track starts.
        e source = (e) new com.google.android.a.g.c_2(track.getUri(), httpDataSourceFactory, extractorsFactory, handler, this);
        if (player != null) {
            w currentPlayer = player;
            // An active player is paused and stopped before the new source is handed over, so the
            // previous track does not keep playing.
            if ((currentPlayer != null) && (currentPlayer.b())) {
                w previousPlayer = player;
                if (previousPlayer != null) {
                    previousPlayer.a(false);
                }
                previousPlayer = player;
                if (previousPlayer != null) {
                    previousPlayer.c();
                }
            }
        }
        w nextPlayer = player;
        if (nextPlayer != null) {
            // Both flags are passed as true when the new source is prepared, and playback then
            // starts as soon as the player is ready.
            nextPlayer.a(source, true, true);
        }
        nextPlayer = player;
        if (nextPlayer != null) {
            nextPlayer.a(true);
        }
    }

    @Override
    public void a(IOException error) {
        PlayerEventListener.PlayerEventListenerDefaults.a(this, error);
    }

    @Override
    public void a(boolean isLoading) {
        if (isLoading) {
            updatePlaybackState(6);
        }
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        PositionUpdater updater;
        // Player states map to service states: 4 becomes 10 and counts as completion, 3 becomes 3
        // or 2 depending on playWhenReady, 2 becomes 6, and 1 becomes 0. Only 3 with playWhenReady
        // keeps the position updater running.
        switch (playbackState) {
            case 4:
                updatePlaybackState(10);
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
                    updatePlaybackState(3);
                    updater = notifier;
                    if (updater != null) {
                        updater.setRunning(true);
                    }
                } else {
                    updatePlaybackState(2);
                    updater = notifier;
                    if (updater != null) {
                        updater.setRunning(false);
                    }
                }
                return;
            case 2:
                updatePlaybackState(6);
                return;
            case 1:
                updatePlaybackState(0);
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
        w currentPlayer = player;
        if (currentPlayer != null) {
            // Playback is paused during the seek and resumed afterwards only if it was playing
            // before.
            currentPlayer.a(false);
        }
        currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.a(positionMs);
        }
        if (resumeOnFocusGain) {
            currentPlayer = player;
            if (currentPlayer != null) {
                currentPlayer.a(true);
            }
        }
    }

    public final void play(boolean requireFocus) {
        // Focus is requested on every call, but only has to be granted when requireFocus is set
        if (!isPlaying() && (!requireFocus | requestAudioFocus())) {
            w currentPlayer = player;
            if (currentPlayer != null) {
                currentPlayer.a(true);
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
        w currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.a(false);
        }
    }

    @Override
    protected void initComponents() {
        // Nothing may use the player or focus before this runs. The HTTP factory is given 8000 for
        // both of its numeric arguments.
        DataSourceFactory = new com.google.android.a.i.a_2.a_3(null);
        cacheDataSource = new com.google.android.a.i.c_2((f.a_2)DataSourceFactory);
        AudioService contextService = getService();
        AudioService packageService = getService();
        httpDataSourceFactory = new i(r.a((Context)contextService, packageService != null ? packageService.getPackageName() : null), null, 8000, 8000, true);
        extractorsFactory = (h) new com.google.android.a.d.c_2();
        handler = new Handler(Looper.myLooper());
        AudioService audioService = getService();
        // The audio manager stays null without a service, and the focus calls below then fail
        // their null check.
        audioManager = (AudioManager)(audioService != null ? audioService.getSystemService("audio") : null);
        notifier = new PositionUpdater((AudioEngine)this);
    }

    @Override
    public void release() {
        super.release();
        PositionUpdater updater = notifier;
        if (updater != null) {
            updater.setRunning(false);
        }
        notifier = (PositionUpdater)null;
        DataSourceFactory = (com.google.android.a.i.a_2.a_3)null;
        cacheDataSource = (com.google.android.a.i.c_2)null;
        httpDataSourceFactory = (com.google.android.a.j.d_2.a_2)null;
        extractorsFactory = (h)null;
        // The audio manager and INSTANCE are not cleared here.
        handler = (Handler)null;
        handler = (Handler)null;
        player = (w)null;
    }

    @Override
    protected void createPlayer() {
        AudioService service = getService();
        if (service == null) {
            // Fails when no service is attached; the player cannot be built without a Context.
            kotlin.f.b.h.a();
        }
        player = g_2.a((Context)service, (com.google.android.a.i.h)cacheDataSource);
        w currentPlayer = player;
        if (currentPlayer != null) {
            // Registers this object for player events; releasePlayer unregisters it before
            // releasing.
            currentPlayer.a((com.google.android.a.r.a_2)this);
        }
    }

    @Override
    protected void releasePlayer() {
        w currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.b((com.google.android.a.r.a_2)this);
        }
        currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.d();
        }
    }

    @Override
    public void resume() {
        play(true);
    }

    @Override
    public void pause() {
        setPaused(true);
    }

    @Override
    public void stop() {
        stopPlayer();
        updatePlaybackState(1);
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
    public void stopPlayer() {
        // Focus is given up before playback stops, so other apps get audio back straight away.
        abandonAudioFocus();
        w currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.a(false);
        }
        currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.c();
        }
    }

    @Override
    public boolean isPlaying() {
        w currentPlayer = player;
        // Counts as playing only when playWhenReady is set and the player is in state 3. Buffering
        // with playWhenReady still reads as not playing.
        return ((currentPlayer != null) && (currentPlayer.b())) && (player != null) && (player.a() == 3);
    }

    public final boolean requestAudioFocus() {
        boolean granted = true;
        AudioManager manager = audioManager;
        if (manager == null) {
            kotlin.f.b.h.a();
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
        w currentPlayer = player;
        if (currentPlayer != null) {
            position = currentPlayer.f();
        }
        return position;
    }

    public final int abandonAudioFocus() {
        AudioManager manager = audioManager;
        if (manager == null) {
            kotlin.f.b.h.a();
        }
        return manager.abandonAudioFocus(this);
    }
}
