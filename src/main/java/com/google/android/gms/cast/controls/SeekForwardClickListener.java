/*
 * Seeks the remote stream by the controller's offset from its approximate current position.
 */
package com.google.android.gms.cast.controls;

import android.view.View;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

final class SeekForwardClickListener implements View.OnClickListener {
    private SeekForwardButtonController controller;
    private long offsetMs;

    SeekForwardClickListener(SeekForwardButtonController controller, long offsetMs) {
        this.controller = controller;
        this.offsetMs = offsetMs;
    }

    @Override
    public final void onClick(View view) {
        RemoteMediaClient remoteMediaClient = this.controller.getRemoteMediaClient();
        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            // With a position of 30,000 ms and an offset of 10,000 ms, this seeks to 40,000 ms; a
            // negative offset seeks backward.
            remoteMediaClient.seek(remoteMediaClient.getApproximateStreamPosition() + this.offsetMs);
        }
    }
}
