/*
 * Opens the track chooser dialog when the closed captions button is tapped, using the activity and
 * media client that it reads from the owning controller.
 */
package com.google.android.gms.cast.controls;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.TracksChooserDialogFragment;

final class ClosedCaptionsClickListener implements View.OnClickListener {

    private ClosedCaptionsController controller;

    ClosedCaptionsClickListener(ClosedCaptionsController captionsController)  {
        controller = captionsController;
    }

    @Override
    public final void onClick(View view)
    {
        // The controller holds the activity weakly, so once the activity has been collected the
        // tap does nothing.
        Activity activity = controller.activityRef.get();
        if (activity == null) {
            return;
        }
        RemoteMediaClient client = controller.getRemoteMediaClient();

        // The dialog needs a connected media session and a support fragment manager, so other
        // activity types are ignored.
        if ((client == null) || (!client.hasMediaSession()) || (!(activity instanceof androidx.fragment.app.FragmentActivity))) {
            return;
        }

        androidx.fragment.app.FragmentActivity fragmentActivity = (androidx.fragment.app.FragmentActivity)activity;
        androidx.fragment.app.FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment existing = fragmentActivity.getSupportFragmentManager().findFragmentByTag("TRACKS_CHOOSER_DIALOG_TAG");

        // Replace any dialog that is already showing.
        if (existing != null)
            transaction.remove(existing);

        // Adding the transaction to the back stack lets pressing back reverse the transaction that
        // shows the dialog.
        transaction.addToBackStack(null);

        // The dialog is given the current media info and the ids of the tracks that are active
        // now.
        TracksChooserDialogFragment dialog = TracksChooserDialogFragment.newInstance(client.getMediaInfo(),
                client.getMediaStatus().getActiveTrackIds());
        if (dialog != null) {
            dialog.show(transaction, "TRACKS_CHOOSER_DIALOG_TAG");
        }
    }
}
