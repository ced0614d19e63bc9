package com.google.android.gms.cast.controls;

import android.widget.SeekBar;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

/**
 * Moves a seek bar with the remote position: max is the duration, progress the position, both in
 * ms. While updates are off (a drag, see SeekBarChangeDelegate) ticks leave the thumb alone.
 */
public final class SeekBarController extends UIController implements RemoteMediaClient.ProgressListener {
    private final SeekBar seekBar;
    private final long intervalMs;
    private boolean updatesEnabled = true;

    public SeekBarController(SeekBar seekBar, long intervalMs) {
        this.seekBar = seekBar;
        this.intervalMs = intervalMs;
    }

    public final void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    /** Public so SeekBarChangeDelegate can send the seek. */
    @Override
    public final RemoteMediaClient getRemoteMediaClient() {
        return super.getRemoteMediaClient();
    }

    @Override
    public final void onProgressUpdated(long progressMs, long durationMs) {
        if (this.updatesEnabled) {
            // Both casts narrow long to int, so values above 2,147,483,647 ms (about 24.8 days)
            // wrap.
            this.seekBar.setMax((int) durationMs);
            this.seekBar.setProgress((int) progressMs);
        }
    }

    @Override
    public final void onSessionConnected(CastSession castSession) {
        super.onSessionConnected(castSession);
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            // intervalMs is the gap between onProgressUpdated calls for as long as this listener
            // stays added.
            remoteMediaClient.addProgressListener(this, this.intervalMs);
        }
    }

    @Override
    public final void onSessionEnded() {
        // The listener is removed before super.onSessionEnded runs, while getRemoteMediaClient
        // still returns this session's client.
        if (getRemoteMediaClient() != null) {
            getRemoteMediaClient().removeProgressListener(this);
        }
        super.onSessionEnded();
    }
}
