/*
 * Wraps a receiver activity and an action code so the work can be queued and run later: code 0
 * hides the stop button and any other code polls the receiver state.
 */
package app.fendetix;

import android.view.View;

import com.rootpid.beam.ReceiverActivity;

public final class ReceiverRunnable implements Runnable {
    public final int action;
    public final ReceiverActivity activity;

    public ReceiverRunnable(ReceiverActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                activity.stopButton.setVisibility(View.GONE);
                break;
            // Every code other than 0 polls, including negative ones.
            default:
                activity.pollReceiverState();
                break;
        }
    }
}
