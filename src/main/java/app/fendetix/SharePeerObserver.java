/*
 * Forwards peer-connection callbacks for one share session to the session's main-thread handler
 * instead of handling them on the WebRTC callback thread. ICE connection changes, new data
 * channels and remote video tracks are posted as EventTask with codes 22, 20 and 21, carrying the
 * object. ICE gathering changes post WebRtcTask 5. Single ICE candidates are ignored because the
 * answer is handed over only after gathering completes, with its candidates in the local
 * description.
 */
package app.fendetix;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

import events.EventTask;

public final class SharePeerObserver implements PeerConnection.Observer {
    public final ShareSession session;

    public SharePeerObserver(ShareSession session) {
        this.session = session;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {}

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        session.mainHandler.post(new EventTask(this, newState, 22));
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {}

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        // The new state is not passed along; finishGathering reads the current gathering state
        // from the connection.
        session.mainHandler.post(new WebRtcTask(session, 5));
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {}

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

    @Override
    public void onAddStream(MediaStream stream) {}

    @Override
    public void onRemoveStream(MediaStream stream) {}

    @Override
    public void onDataChannel(DataChannel channel) {
        session.mainHandler.post(new EventTask(this, channel, 20));
    }

    @Override
    public void onRenegotiationNeeded() {}

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        // Only video tracks are posted; audio and other tracks are not.
        MediaStreamTrack track = transceiver.getReceiver().track();
        if (track instanceof VideoTrack) {
            session.mainHandler.post(new EventTask(this, track, 21));
        }
    }
}
