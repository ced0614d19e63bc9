/*
 * Enables a button that seeks the remote stream by a fixed offset, but only while a loaded media
 * session is neither live nor playing an ad. The click listener is attached when a session
 * connects and detached when it ends. Each media status update recomputes the enabled state.
 */
package com.google.android.gms.cast.controls;

import android.view.View;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public final class SeekForwardButtonController extends UIController {
    private final View button;
    private final View.OnClickListener clickListener;

    public SeekForwardButtonController(View button, long offsetMs) {
        this.button = button;
        this.clickListener = new SeekForwardClickListener(this, offsetMs);
    }

    private final void updateButton() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession() || remoteMediaClient.isLiveStream() || remoteMediaClient.isPlayingAd()) {
            this.button.setEnabled(false);
        } else {
            this.button.setEnabled(true);
        }
    }

    @Override
    public final void onMediaStatusUpdated() {
        updateButton();
    }

    @Override
    public final void onSendingRemoteMediaRequest() {
        // The button is disabled while a request is in flight; the next status update runs
        // updateButton and may enable it again.
        this.button.setEnabled(false);
    }

    @Override
    public final void onSessionConnected(CastSession castSession) {
        super.onSessionConnected(castSession);
        this.button.setOnClickListener(this.clickListener);
        updateButton();
    }

    @Override
    public final void onSessionEnded() {
        this.button.setOnClickListener(null);
        super.onSessionEnded();
    }
    /**
     * Declared public final so SeekForwardClickListener can fetch the client through this
     * controller.
     */
    @Override public final RemoteMediaClient getRemoteMediaClient() { return super.getRemoteMediaClient(); }
}
