/*
 * Holds the session reference and the failure handling shared by the share's SDP observers; the
 * abstract class leaves the success callbacks to subclasses.
 */
package app.fendetix;

import org.webrtc.SdpObserver;

/**
 * Base of the share's SDP observers: a failure to create or set a description ends the share on
 * the main handler.
 */
public abstract class SdpObserverAdapter implements SdpObserver {
    public final ShareSession session;

    public SdpObserverAdapter(ShareSession shareSession) {
        this.session = shareSession;
    }

    @Override
    public void onCreateFailure(String error) {
        fail(error);
    }

    @Override
    public void onSetFailure(String error) {
        fail(error);
    }

    private void fail(String error) {
        ShareSession shareSession = this.session;
        // The callback may arrive on a WebRTC thread, so showError is posted to the main handler.
        shareSession.mainHandler.post(() -> shareSession.showError("The TV could not connect to the browser: " + error));
    }
}
