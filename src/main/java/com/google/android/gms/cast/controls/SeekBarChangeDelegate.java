/*
 * Wraps an optional SeekBar listener for a SeekBarController. Every event is forwarded to that
 * listener when one is given. While the user drags, the controller's updates are turned off; on
 * release they are turned back on and the remote media seeks to the bar's progress.
 */
package com.google.android.gms.cast.controls;

import android.widget.SeekBar;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

final class SeekBarChangeDelegate implements SeekBar.OnSeekBarChangeListener {
    private SeekBarController controller;
    private SeekBar.OnSeekBarChangeListener delegate;

    SeekBarChangeDelegate(SeekBarController controller, SeekBar.OnSeekBarChangeListener delegate) {
        this.controller = controller;
        this.delegate = delegate;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.delegate != null) {
            this.delegate.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.controller.setUpdatesEnabled(false);
        if (this.delegate != null) {
            this.delegate.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.controller.setUpdatesEnabled(true);
        if (this.delegate != null) {
            this.delegate.onStopTrackingTouch(seekBar);
        }
        RemoteMediaClient remoteMediaClient = this.controller.getRemoteMediaClient();
        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            // The bar's progress is passed straight through as the seek position in milliseconds.
            // With no client or no media session, the drag has no remote effect.
            remoteMediaClient.seek(seekBar.getProgress());
        }
    }
}
