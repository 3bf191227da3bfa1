/*
 * Applies an answer that the peer connection created as its local description, reporting to a
 * fresh observer built with the session and 1. It is skipped if the share closed in the meantime.
 */
package app.fendetix;

import org.webrtc.SessionDescription;

/**
 * Mode 18: sets the created answer as the local description.
 */
public final class LocalAnswerTask implements Runnable {
    public final int mode;
    public final ShareSdpObserver target;
    public final SessionDescription description;

    public LocalAnswerTask(ShareSdpObserver sdpObserver, SessionDescription sessionDescription, int mode) {
        this.target = sdpObserver;
        this.description = sessionDescription;
        this.mode = mode;
    }

    @Override
    public final void run() {
        ShareSession shareSession = this.target.session;
        // Skipping a closed share keeps a late answer from reaching its peer connection.
        if (shareSession.closed) {
            return;
        }
        shareSession.peerConnection.setLocalDescription(new ShareSdpObserver(shareSession, 1), this.description);
    }
}
