/*
 * ShareSession posts this Runnable on its main handler, and mode picks one step of WebRTC sharing.
 * Modes 0 and 1 show errors, mode 2 polls stats, mode 3 handles the first rendered frame, mode 4
 * calls startPlaybackIfReady, and any other value calls ShareSession.finishGathering.
 */
package app.fendetix;

import android.os.Handler;
import android.util.Log;

public final class WebRtcTask implements Runnable {
    public final int mode;
    public final ShareSession owner;

    public WebRtcTask(ShareSession shareSession, int mode) {
        this.mode = mode;
        this.owner = shareSession;
    }

    @Override
    public final void run() {
        ShareSession shareSession = this.owner;
        switch (this.mode) {
            case 0:
                shareSession.showError("The browser did not start the stream. Try sharing again.");
                return;
            case 1:
                shareSession.showError("The browser disconnected.");
                return;
            // Polls stats and reposts statsTask every second until closed.
            case 2:
                if (shareSession.closed) {
                    return;
                }
                shareSession.peerConnection.getStats(new AudioStatsCallback(16));
                shareSession.mainHandler.postDelayed(shareSession.statsTask, 1000L);
                return;
            // First frame: marks playing, cancels startTimeoutTask and hides the overlay. Stats
            // polling starts only in a debuggable build.
            case 3:
                if (shareSession.closed) {
                    return;
                }
                shareSession.playing = true;
                Handler handler = shareSession.mainHandler;
                handler.removeCallbacks(shareSession.startTimeoutTask);
                shareSession.activity.hideOverlay();
                shareSession.startPlaybackIfReady();
                Log.i("FendeTix", "Native WebRTC playback started");
                // Stats polling starts only in debuggable builds, and only if the session is still
                // open after the calls above.
                if (!shareSession.debug || shareSession.closed) {
                    return;
                }
                shareSession.peerConnection.getStats(new AudioStatsCallback(16));
                handler.postDelayed(shareSession.statsTask, 1000L);
                return;
            // Mode 4 only calls startPlaybackIfReady, which mode 3 also calls after setting
            // playing.
            case 4:
                shareSession.startPlaybackIfReady();
                return;
            // Every mode other than 0 to 4 ends up here.
            default:
                ShareSession.finishGathering(shareSession);
                return;
        }
    }
}
