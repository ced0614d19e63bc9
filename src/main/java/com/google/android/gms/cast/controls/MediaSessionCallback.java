/*
 * Turns media session transport commands into togglePlayback on the controller's remote media
 * client, so play and pause both flip the remote player's state rather than set it.
 */
package com.google.android.gms.cast.controls;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

final class MediaSessionCallback extends MediaSessionCompat.Callback {

    private MediaSessionController controller;

    MediaSessionCallback(MediaSessionController sessionController)  {
        controller = sessionController;
    }

    @Override
    public final boolean onMediaButtonEvent(Intent intent)
    {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the pause and play keys toggle; any other key is ignored but still reported as
        // handled by the true return.
        if ((keyEvent != null) && ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)))
            controller.remoteMediaClient.togglePlayback();
        return true;
    }

    @Override
    public final void onPlay()
    {
        controller.remoteMediaClient.togglePlayback();
    }

    @Override
    public final void onPause()
    {
        controller.remoteMediaClient.togglePlayback();
    }
}
