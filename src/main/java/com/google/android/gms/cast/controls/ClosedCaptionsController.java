/*
 * Keeps a closed captions button in step with the remote media session. The button is enabled only
 * when the current media offers a choice of tracks and no ad is playing, and disabled otherwise.
 * Session callbacks drive it: connecting attaches the click listener and refreshes the state, each
 * media status update refreshes it again, and ending the session detaches the listener. The
 * activity is held through a weak reference that the click listener also reads. Both content
 * descriptions are loaded once in the constructor, so the accessibility text follows the enabled
 * state.
 */
package com.google.android.gms.cast.controls;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ClosedCaptionsController extends UIController
{
    /**
     * Package-visible so the click listener can reach the activity, and weak so the controller
     * does not keep the activity alive.
     */
    final WeakReference<Activity> activityRef;
    private final View button;
    private final String captionsDescription;
    private final String unavailableDescription;
    private final View.OnClickListener clickListener;

    public ClosedCaptionsController(View view, Activity activity)
    {
        button = view;
        captionsDescription = activity.getString(com.google.android.gms.cast.framework.R.string.cast_closed_captions);
        unavailableDescription = activity.getString(com.google.android.gms.cast.framework.R.string.cast_closed_captions_unavailable);
        activityRef = new WeakReference<>(activity);
        clickListener = new ClosedCaptionsClickListener(this);
    }

    /**
     * Every path ends either enabled with the captions description or disabled with the
     * unavailable description.
     */
    private final void updateButton()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null && client.hasMediaSession())
        {
            MediaInfo mediaInfo = client.getMediaInfo();
            // Selectable when there is a text track or more than one audio track.
            boolean hasSelectableTracks = false;
            if (mediaInfo != null)
            {
                List<MediaTrack> tracks = mediaInfo.getMediaTracks();
                if (tracks != null && !tracks.isEmpty())
                {
                    int audioTrackCount = 0;
                    for (MediaTrack track : tracks)
                    {
                        if (track.getType() == MediaTrack.TYPE_AUDIO)
                        {
                            audioTrackCount++;
                            // Example: for tracks [audio, video, audio] the second audio track
                            // brings the count to 2 and enables the button, while [audio, video]
                            // alone leaves it disabled.
                            if (audioTrackCount > 1)
                            {
                                hasSelectableTracks = true;
                                break;
                            }
                        }
                        else if (track.getType() == MediaTrack.TYPE_TEXT)
                        {
                            // One text track is enough, however many audio tracks come before it.
                            hasSelectableTracks = true;
                            break;
                        }
                    }
                }
            }
            // While an ad plays the button stays disabled even when selectable tracks exist.
            if (hasSelectableTracks && !client.isPlayingAd())
            {
                button.setEnabled(true);
                button.setContentDescription(captionsDescription);
                return;
            }
        }
        button.setEnabled(false);
        button.setContentDescription(unavailableDescription);
    }

    @Override
    public final void onMediaStatusUpdated()
    {
        updateButton();
    }

    @Override
    public final void onSendingRemoteMediaRequest()
    {
        // The button is disabled while a request is pending, and the next status update calls
        // updateButton, which enables it again if the tracks allow.
        button.setEnabled(false);
    }

    @Override
    public final void onSessionConnected(CastSession session)
    {
        super.onSessionConnected(session);
        button.setOnClickListener(clickListener);
        updateButton();
    }

    @Override
    public final void onSessionEnded()
    {
        // The listener is detached here and attached again on the next connection.
        button.setOnClickListener(null);
        super.onSessionEnded();
    }
    /**
     * Re-declared public and delegating to the superclass, so the click listener can get the
     * client through the controller.
     */
    @Override public final RemoteMediaClient getRemoteMediaClient() { return super.getRemoteMediaClient(); }
}
