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
        return context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public final void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a headset being unplugged (state 0) pauses active playback; one plugged in does not,
        // nor does the sticky broadcast on registration while one is connected.
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_HEADSET_PLUG) && intent.getIntExtra("state", -1) == 0) {
            if (PlaybackController.INSTANCE.isPlaying()) {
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
