/*
 * Applies one peer connection event to its share, and does nothing once the share is closed. A
 * data channel is stored, observed and may start playback. A video track is stored and drawn into
 * the session's renderer. An ICE state arms, cancels or fires the session's disconnect task.
 */
package events;

import app.fendetix.ShareDataChannelObserver;
import app.fendetix.SharePeerObserver;
import app.fendetix.ShareSession;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * Peer connection events on the main handler, chosen by mode: 20 a data channel from the browser,
 * 21 its video track, 22 an ICE connection state.
 */
public final class EventTask implements Runnable {
    /**
     * A disconnect that lasts this long ends the share; ICE often recovers sooner.
     */
    public static final long DISCONNECT_GRACE_MS = 5000L;
    public final int mode;
    public final SharePeerObserver observer;
    public final Object value;

    public EventTask(SharePeerObserver sharePeerObserver, Object value, int mode) {
        this.observer = sharePeerObserver;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        ShareSession shareSession = this.observer.session;
        if (shareSession.closed) {
            return;
        }
        switch (this.mode) {
            case 20:
                DataChannel channel = (DataChannel) this.value;
                // The channel is stored and observed before startPlaybackIfReady, so that check
                // sees it.
                shareSession.dataChannel = channel;
                channel.registerObserver(new ShareDataChannelObserver(shareSession));
                shareSession.startPlaybackIfReady();
                return;
            case 21:
                VideoTrack track = (VideoTrack) this.value;
                shareSession.videoTrack = track;
                track.addSink(shareSession.videoRenderer);
                return;
            default:
                PeerConnection.IceConnectionState state = (PeerConnection.IceConnectionState) this.value;
                // DISCONNECTED arms the task after the grace period, CONNECTED or COMPLETED cancel
                // it, and FAILED posts it at once; other states leave it as it is. Two disconnects
                // in a row post it twice, but removeCallbacks drops every pending post, so one
                // reconnect cancels both.
                if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    shareSession.mainHandler.postDelayed(shareSession.disconnectTask, DISCONNECT_GRACE_MS);
                } else if (state == PeerConnection.IceConnectionState.CONNECTED
                        || state == PeerConnection.IceConnectionState.COMPLETED) {
                    shareSession.mainHandler.removeCallbacks(shareSession.disconnectTask);
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    shareSession.mainHandler.post(shareSession.disconnectTask);
                }
                return;
        }
    }
}
