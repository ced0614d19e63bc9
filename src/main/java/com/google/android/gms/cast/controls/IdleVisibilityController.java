/*
 * Shows a view only while the connected cast session has media whose idle reason is something
 * other than none; otherwise it applies a caller-chosen hidden visibility. Media status updates
 * and session connection recompute the state through updateVisibility. Session end hides the view
 * directly, without consulting the client.
 */
package com.google.android.gms.cast.controls;

import android.view.View;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public final class IdleVisibilityController extends UIController {
    private final int hiddenVisibility;
    private final View view;

    public IdleVisibilityController(View view, int hiddenVisibility) {
        this.view = view;
        this.hiddenVisibility = hiddenVisibility;
    }

    private final void updateVisibility() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession()) {
            this.view.setVisibility(this.hiddenVisibility);
        } else if (remoteMediaClient.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_NONE) {
            this.view.setVisibility(this.hiddenVisibility);
        } else {
            this.view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onMediaStatusUpdated() {
        updateVisibility();
    }

    @Override
    public final void onSessionConnected(CastSession castSession) {
        super.onSessionConnected(castSession);
        updateVisibility();
    }

    @Override
    public final void onSessionEnded() {
        this.view.setVisibility(this.hiddenVisibility);
        super.onSessionEnded();
    }
}
