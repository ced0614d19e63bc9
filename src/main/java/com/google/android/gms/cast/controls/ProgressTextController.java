/*
 * Keeps a TextView showing the cast stream position as elapsed time, refreshed by
 * RemoteMediaClient progress callbacks every intervalMs. It registers as a progress listener when
 * a session connects and removes itself when the session ends. It shows idleText when no media is
 * loaded, and setUpdatesEnabled pauses only the listener-driven updates.
 */
package com.google.android.gms.cast.controls;

import android.text.format.DateUtils;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public final class ProgressTextController extends UIController implements RemoteMediaClient.ProgressListener {
    private final long intervalMs;
    private final String idleText;
    private final TextView timeView;
    private boolean updatesEnabled = true;

    public ProgressTextController(TextView timeView, long intervalMs, String idleText) {
        this.timeView = timeView;
        this.intervalMs = intervalMs;
        this.idleText = idleText;
    }

    public final void displayTime(long mSec) {
        // Milliseconds are cut to whole seconds before formatting, so 75,500 ms becomes 75 s and
        // shows as 01:15.
        this.timeView.setText(DateUtils.formatElapsedTime(mSec / DateUtils.SECOND_IN_MILLIS));
    }

    public final void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    @Override
    public final void onProgressUpdated(long progressMs, long durationMs) {
        // While updates are disabled, progress callbacks leave the text unchanged; displayTime
        // still writes.
        if (this.updatesEnabled) {
            this.timeView.setText(DateUtils.formatElapsedTime(progressMs / DateUtils.SECOND_IN_MILLIS));
        }
    }

    @Override
    public final void onSessionConnected(CastSession castSession) {
        super.onSessionConnected(castSession);
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.addProgressListener(this, this.intervalMs);
            if (remoteMediaClient.hasMediaSession()) {
                this.timeView.setText(DateUtils.formatElapsedTime(remoteMediaClient.getApproximateStreamPosition() / DateUtils.SECOND_IN_MILLIS));
            } else {
                this.timeView.setText(this.idleText);
            }
        }
    }

    @Override
    public final void onSessionEnded() {
        this.timeView.setText(this.idleText);
        // Removing the listener stops later progress callbacks from overwriting the idle text just
        // set.
        if (getRemoteMediaClient() != null) {
            getRemoteMediaClient().removeProgressListener(this);
        }
        super.onSessionEnded();
    }
}
