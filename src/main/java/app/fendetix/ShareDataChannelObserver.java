/*
 * Receives data-channel callbacks for a share session off the main thread. State changes are
 * posted to the session's main-thread handler as task 4. Messages go straight to the buffered
 * playback, and a storage failure is logged and posted as task 10.
 */
package app.fendetix;

import android.util.Log;

import java.io.IOException;

import tasks.Task;
import org.webrtc.DataChannel;

public final class ShareDataChannelObserver implements DataChannel.Observer {
    public final ShareSession session;

    public ShareDataChannelObserver(ShareSession session) {
        this.session = session;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
        session.mainHandler.post(new WebRtcTask(session, 4));
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Reads the volatile field once, so the null check and the call use the same instance;
        // messages before playback exists are dropped.
        BufferedStreamSession playback = session.playback;
        if (playback == null) {
            return;
        }
        try {
            playback.handleMessage(buffer);
        } catch (IOException error) {
            Log.w("FendeTix", "Could not store buffered playback", error);
            session.mainHandler.post(new Task(10, this));
        }
    }
}
