/*
 * Runs one step of answering the browser's offer, and does nothing once the share is closed. Mode
 * 8 asks the peer connection to create an answer, reported to a new ShareSdpObserver derived from
 * the current one. Every other mode records the local answer as set and calls finishGathering.
 */
package app.fendetix;

import org.webrtc.MediaConstraints;

/**
 * Steps of the answer chosen by mode: 8 the browser's offer is set, so the answer is created; 9
 * the answer is set, so it can be handed over once gathering completes.
 */
public final class AnswerTask implements Runnable {
    public final int mode;
    public final Object target;

    public AnswerTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // target must be a ShareSdpObserver; any other object makes this cast throw.
        ShareSdpObserver sdpObserver = (ShareSdpObserver) this.target;
        ShareSession shareSession = sdpObserver.session;
        if (shareSession.closed) {
            return;
        }
        switch (this.mode) {
            case 8:
                shareSession.peerConnection.createAnswer(new ShareSdpObserver(sdpObserver), new MediaConstraints());
                return;
            default:
                shareSession.localAnswerSet = true;
                ShareSession.finishGathering(shareSession);
                return;
        }
    }
}
