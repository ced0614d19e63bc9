package com.google.android.gms.b;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

import java.lang.ref.WeakReference;
import java.util.List;

public final class bv extends UIController
{
    /**
     * Held weakly so the controller does not keep a finished activity alive.
     */
    final WeakReference<Activity> b;
    private final View a;
    private final String c;
    private final String d;
    private final View.OnClickListener e;

    public bv(View view, Activity activity)
    {
        a = view;
        c = activity.getString(com.google.android.gms.cast.framework.R.string.cast_closed_captions);
        d = activity.getString(com.google.android.gms.cast.framework.R.string.cast_closed_captions_unavailable);
        b = new WeakReference<>(activity);
        e = new bw(this);
    }

    private final void a()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null && client.hasMediaSession())
        {
            MediaInfo mediaInfo = client.getMediaInfo();
            // Selectable when there is a type 1 track or more than one type 2 track.
            boolean hasSelectableTracks = false;
            if (mediaInfo != null)
            {
                List<MediaTrack> tracks = mediaInfo.getMediaTracks();
                if (tracks != null && !tracks.isEmpty())
                {
                    int typeTwoCount = 0;
                    for (MediaTrack track : tracks)
                    {
                        if (track.getType() == 2)
                        {
                            typeTwoCount++;
                            if (typeTwoCount > 1)
                            {
                                hasSelectableTracks = true;
                                break;
                            }
                        }
                        else if (track.getType() == 1)
                        {
                            hasSelectableTracks = true;
                            break;
                        }
                    }
                }
            }
            // The button stays off while an ad is playing, even when tracks exist.
            if (hasSelectableTracks && !client.isPlayingAd())
            {
                a.setEnabled(true);
                a.setContentDescription(c);
                return;
            }
        }
        // Every path that does not return above ends here, including no client, no media session
        // or no media info.
        a.setEnabled(false);
        a.setContentDescription(d);
    }

    @Override
    public final void onMediaStatusUpdated()
    {
        a();
    }

    @Override
    public final void onSendingRemoteMediaRequest()
    {
        // Disabled while a request is in flight; the next status update recomputes the state.
        a.setEnabled(false);
    }

    @Override
    public final void onSessionConnected(CastSession session)
    {
        super.onSessionConnected(session);
        // The listener is set only while a session is connected and cleared in onSessionEnded.
        a.setOnClickListener(e);
        a();
    }

    @Override
    public final void onSessionEnded()
    {
        a.setOnClickListener(null);
        super.onSessionEnded();
    }
    @Override public final RemoteMediaClient getRemoteMediaClient() { return super.getRemoteMediaClient(); }
}
