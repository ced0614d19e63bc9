package de.velvetec.music.playback.player;

import android.os.Handler;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Runs when a remote stop request completes, whatever its outcome, and sets the cast engine to
 * state 1.
 */
final class StopResultCallback<R extends Result> implements ResultCallback<RemoteMediaClient.MediaChannelResult> {

    public static final StopResultCallback INSTANCE = new StopResultCallback();

    @Override
    public final void onResult(RemoteMediaClient.MediaChannelResult it) {
        (new Handler()).post((Runnable)(new Runnable() {
            public final void run() {
                CastEngine.INSTANCE.setState(1);
            }
        }));
    }
}
