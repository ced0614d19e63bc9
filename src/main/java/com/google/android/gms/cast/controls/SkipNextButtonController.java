/*
 * Shows and enables a skip-to-next button only while the cast queue has an item after the current
 * one and no ad is playing; otherwise it hides the button with a caller-chosen visibility. Status
 * updates recompute the state, and a pending request disables the button. The click listener is
 * attached when a session connects and removed when it ends.
 */
package com.google.android.gms.cast.controls;

import android.view.View;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public final class SkipNextButtonController extends UIController {
    private final View button;
    private final View.OnClickListener clickListener;
    private final int hiddenVisibility;

    public SkipNextButtonController(View button, int hiddenVisibility) {
        this.button = button;
        this.hiddenVisibility = hiddenVisibility;
        this.clickListener = new SkipNextClickListener(this);
    }

    private final void updateButton() {
        boolean hasNext;
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        // With no client or no media session, the button keeps whatever state it already had.
        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            // Without repeat, a next item exists only if the current one is not the last in the queue.
            if (mediaStatus.getQueueRepeatMode() == MediaStatus.REPEAT_MODE_REPEAT_OFF) {
                Integer index = mediaStatus.getIndexById(mediaStatus.getCurrentItemId());
                // In a queue of 3 items, index 1 gives 1 < 2 and shows the button, while index 2
                // hides it; a current item that is not found in the queue gives a null index and
                // also hides it.
                hasNext = index != null && index.intValue() < mediaStatus.getQueueItemCount() - 1;
            } else {
                // Any other repeat mode always allows next.
                hasNext = true;
            }
            if (!hasNext || remoteMediaClient.isPlayingAd()) {
                this.button.setVisibility(this.hiddenVisibility);
                // Clickable and enabled are cleared along with visibility, so the button cannot
                // fire even if the hidden visibility leaves it on screen.
                this.button.setClickable(false);
                this.button.setEnabled(false);
                return;
            }
            this.button.setVisibility(View.VISIBLE);
            this.button.setClickable(true);
            this.button.setEnabled(true);
        }
    }

    @Override
    public final void onMediaStatusUpdated() {
        updateButton();
    }

    @Override
    public final void onSendingRemoteMediaRequest() {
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
    @Override public final RemoteMediaClient getRemoteMediaClient() { return super.getRemoteMediaClient(); }
}
