/*
 * Asks the remote media client to move to the previous queue item when the controller's session
 * has media.
 */
package com.google.android.gms.cast.controls;

import android.view.View;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

final class SkipPrevClickListener implements View.OnClickListener {
    private SkipPrevButtonController controller;

    SkipPrevClickListener(SkipPrevButtonController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        RemoteMediaClient remoteMediaClient = this.controller.getRemoteMediaClient();
        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            // Null sends no custom data, and the pending result returned by the request is
            // dropped.
            remoteMediaClient.queuePrev(null);
        }
    }
}
