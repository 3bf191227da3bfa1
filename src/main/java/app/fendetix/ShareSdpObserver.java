package app.fendetix;

import org.webrtc.SessionDescription;

/**
 * Kinds 0 and 1 post a task once a description is set. Kind 2 is made from another observer
 * and posts each created description.
 */
public final class ShareSdpObserver extends SdpObserverAdapter {
    public final int kind;

    public ShareSdpObserver(ShareSession shareSession, int kind) {
        super(shareSession);
        this.kind = kind;
    }

    /**
     * Always kind 2, reaching ShareSession through the wrapped observer's session.
     */
    public ShareSdpObserver(ShareSdpObserver sdpObserver) {
        super(sdpObserver.session);
        this.kind = 2;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        switch (this.kind) {
            // Only kind 2 handles created descriptions, and other kinds ignore them.
            case 2:
                this.session.mainHandler.post(new LocalAnswerTask(this, sessionDescription, 18));
                return;
            default:
                return;
        }
    }

    @Override
    public final void onSetSuccess() {
        switch (this.kind) {
            case 0:
                this.session.mainHandler.post(new AnswerTask(8, this));
                return;
            case 1:
                this.session.mainHandler.post(new AnswerTask(9, this));
                return;
            default:
                return;
        }
    }
}
