package de.velvetec.music.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Singleton receiver. register must be called before unregister, because unregistering a receiver
 * that is not registered throws.
 */
public final class HeadsetPlugReceiver extends BroadcastReceiver {
    public static HeadsetPlugReceiver INSTANCE = null;

    public final Intent register(Context context) {
        return context.registerReceiver((BroadcastReceiver) this, new IntentFilter("android.intent.action.HEADSET_PLUG"));
    }

    public final void unregister(Context context) {
        context.unregisterReceiver((BroadcastReceiver) this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a headset being unplugged (state 0) pauses active playback; one plugged in does not,
        // nor does the sticky broadcast on registration while one is connected.
        if (Intrinsics.areEqual((Object) intent.getAction(), (Object) "android.intent.action.HEADSET_PLUG") && intent.getIntExtra("state", -1) == 0) {
            Boolean isPlaying = PlaybackController.INSTANCE.isPlaying();
            // A null playing state is treated as not playing.
            if (isPlaying != null ? isPlaying.booleanValue() : false) {
                PlaybackController.INSTANCE.pause();
            }
        }
    }

    static {
        new HeadsetPlugReceiver();
    }

    private HeadsetPlugReceiver() {
        INSTANCE = this;
    }
}
