/*
 * Handles the stop button. For a direct media share while the signaling server exists, it first
 * records the share as ended for the sender and then stops sharing with the final argument false.
 * In every other case it stops with that argument true.
 */
package app.fendetix;

import android.view.View;

import com.rootpid.beam.ReceiverActivity;

public final class StopShareClickListener implements View.OnClickListener {
    public final ReceiverActivity activity;

    public StopShareClickListener(ReceiverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DirectPlaybackSession direct = activity.mediaReceiver;
        if (direct != null && activity.signalingServer != null) {
            // Storing "ended" with a message lets the sender's next status poll see the stop
            // before the share resets.
            activity.signalingServer.controller.setShareState(direct.sessionId, "ended", "Sharing stopped.");
            activity.stopSharing("Sharing stopped.", false);
            return;
        }
        activity.stopSharing("Sharing stopped.", true);
    }
}
