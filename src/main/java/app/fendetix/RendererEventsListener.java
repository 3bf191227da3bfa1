/*
 * Receives WebRTC renderer callbacks and posts the work to the ShareSession's main handler. The
 * first rendered frame posts a WebRtcTask in mode 3, and each resolution change posts a
 * FrameSizeTask.
 */
package app.fendetix;

import com.rootpid.beam.ReceiverActivity;

import org.webrtc.RendererCommon;

public final class RendererEventsListener implements RendererCommon.RendererEvents {
    public final ReceiverActivity activity;
    public final ShareSession owner;

    public RendererEventsListener(ShareSession shareSession, ReceiverActivity receiverActivity) {
        this.owner = shareSession;
        this.activity = receiverActivity;
    }

    @Override
    public final void onFirstFrameRendered() {
        ShareSession shareSession = this.owner;
        // Mode 3 runs WebRtcTask's first-frame handling.
        shareSession.mainHandler.post(new WebRtcTask(shareSession, 3));
    }

    @Override
    public final void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        this.owner.mainHandler.post(new FrameSizeTask(this, this.activity, rotation, videoWidth, videoHeight));
    }
}
