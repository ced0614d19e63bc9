package de.velvetec.music.playback.player;

import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Runs when a remote stop request completes, whatever its outcome, and sets the cast engine to
 * STATE_STOPPED.
 */
final class StopResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {

    public static final StopResultCallback INSTANCE = new StopResultCallback();

    @Override
    public final void onResult(RemoteMediaClient.MediaChannelResult result) {
        (new Handler()).post(new Runnable() {
            public final void run() {
                CastEngine.INSTANCE.setState(PlaybackStateCompat.STATE_STOPPED);
            }
        });
    }
}
