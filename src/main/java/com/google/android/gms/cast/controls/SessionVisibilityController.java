/*
 * Shows a view while the connected cast session has media loaded; otherwise it applies a
 * caller-chosen hidden visibility. Media status updates and session connection recompute this, and
 * session end hides the view without asking the client.
 */
package com.google.android.gms.cast.controls;

import android.view.View;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public final class SessionVisibilityController extends UIController {
    private final int hiddenVisibility;
    private final View view;

    public SessionVisibilityController(View view, int hiddenVisibility) {
        this.view = view;
        this.hiddenVisibility = hiddenVisibility;
    }

    private final void updateVisibility() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        // A missing client and a client without a media session are treated the same way.
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession()) {
            this.view.setVisibility(this.hiddenVisibility);
        } else {
            // 0 is View.VISIBLE, so any loaded media session shows the view regardless of player
            // state.
            this.view.setVisibility(0);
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
