package de.velvetec.music.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.velvetec.music.playback.player.LocalEngine;
import de.velvetec.music.util2.AppUtils;

import java.io.IOException;

public final class MediaPlayerHelperKt {
    /**
     * Broadcast that lets an audio-effect app attach to this player's session; CONTENT_TYPE 0 is
     * music. With a null context nothing is sent.
     */
    public static final void openAudioEffectSession(MediaPlayer mediaPlayer, Context context) {
        Intent intent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        intent.putExtra("android.media.extra.AUDIO_SESSION", mediaPlayer.getAudioSessionId());
        intent.putExtra("android.media.extra.PACKAGE_NAME", context != null ? context.getPackageName() : null);
        intent.putExtra("android.media.extra.CONTENT_TYPE", 0);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Remote http(s) URIs go through the string overload; anything else is resolved through the
     * engine's context so content and file URIs open.
     */
    public static final void prepareDataSource(MediaPlayer mediaPlayer, final LocalEngine localEngine, Uri uri) {
        boolean z = true;
        try {
            String uri2 = uri.toString();
            Log.d("Checking url validity", uri2);
            AppUtils appUtils = AppUtils.instance;
            if (!appUtils.isHttpUrl(uri2)) {
                z = false;
            }
            if (z) {
                mediaPlayer.setDataSource(uri2);
            } else {
                mediaPlayer.setDataSource((Context) localEngine.getContext(), uri);
            }
            // Preparation is asynchronous, so the player is not ready when this returns.
            mediaPlayer.prepareAsync();
        } catch (Exception exception) {
            // IOException counts as an expected failure for unreachable or missing media and is
            // not reported to Crashlytics.
            if (!(exception instanceof IOException)) {
                Crashlytics.logException((Throwable) exception);
            }
            // only the engine's current player reports the failure, on the main thread
            if (mediaPlayer.equals(localEngine.getMediaPlayer())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // State 7 is posted from the main thread, whichever thread
                        // prepareDataSource ran on.
                        localEngine.setState(7);
                    }
                });
            }
        }
    }

    public static final void releaseSession(MediaSessionCompat mediaSessionCompat) {
        mediaSessionCompat.a(false);
        mediaSessionCompat.b();
    }

    /**
     * Must use the same session id as the matching open broadcast so the effect app can detach.
     */
    public static final void closeAudioEffectSession(MediaPlayer mediaPlayer, Context context) {
        Intent intent = new Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        intent.putExtra("android.media.extra.AUDIO_SESSION", mediaPlayer.getAudioSessionId());
        intent.putExtra("android.media.extra.PACKAGE_NAME", context != null ? context.getPackageName() : null);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
