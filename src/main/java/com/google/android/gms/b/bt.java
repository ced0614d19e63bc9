package com.google.android.gms.b;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

final class bt extends MediaSessionCompat.Callback {

    private bq a;

    bt(bq notificationController)  {
        a = notificationController;
    }

    @Override
    public final boolean onMediaButtonEvent(Intent intent)
    {
        KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
        // Only key codes 127 and 126 toggle playback; the event is reported as handled either way.
        if ((keyEvent != null) && ((keyEvent.getKeyCode() == 127) || (keyEvent.getKeyCode() == 126)))
            a.g.togglePlayback();
        return true;
    }

    @Override
    public final void onPlay()
    {
        // Both callbacks toggle playback, so the remote side decides whether this plays or pauses.
        a.g.togglePlayback();
    }

    @Override
    public final void onPause()
    {
        a.g.togglePlayback();
    }
}
