/*
 * Asks the remote media client to move to the next queue item when the controller's session has
 * media.
 */
package com.google.android.gms.cast.controls;

import android.view.View;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

final class SkipNextClickListener implements View.OnClickListener {
    private SkipNextButtonController controller;

    SkipNextClickListener(SkipNextButtonController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        RemoteMediaClient remoteMediaClient = this.controller.getRemoteMediaClient();
        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            // Null sends no custom data with the request, and the returned pending result is not
            // kept.
            remoteMediaClient.queueNext(null);
        }
    }
}
