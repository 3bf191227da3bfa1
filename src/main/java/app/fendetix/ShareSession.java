/*
 * Owns the receiver side of one WebRTC share: the peer connection, the data channel and video
 * track once they arrive, and either a live video renderer or a buffered playback. The constructor
 * creates a unified-plan connection with no ICE servers and, for live shares where bufferSeconds
 * is 0, initialises the renderer. finishGathering hands the final answer to the controller once
 * the local answer is set and ICE gathering is complete. startPlaybackIfReady starts buffered
 * playback or reports progress over the data channel. close releases everything and sets closed,
 * after which finishGathering, startPlaybackIfReady and showError do nothing.
 */
package app.fendetix;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import support.PlaybackListener;
import com.rootpid.beam.ReceiverActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public final class ShareSession implements AutoCloseable {
    /**
     * Matches an SDP rtpmap line for stereo 48 kHz Opus and captures its payload type; it is
     * multiline and case-insensitive and allows a trailing CR.
     */
    public static final Pattern OPUS_RTPMAP_PATTERN =
            Pattern.compile("(?im)^a=rtpmap:(\\d+) opus/48000/2\\r?$");
    public final ShareController controller;
    public final PeerConnection peerConnection;
    public final SurfaceViewRenderer videoRenderer;
    public final SurfaceView surfaceView;
    /**
     * Above zero selects buffered playback through surfaceView; 0.0 selects live video through
     * videoRenderer.
     */
    public final double bufferSeconds;
    public final String format;
    public final ReceiverActivity activity;
    public final String shareId;
    public final boolean debug;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delayed tasks kept as fields so they can be cancelled with removeCallbacks; close cancels
     * all three.
     */
    public final WebRtcTask startTimeoutTask = new WebRtcTask(this, 0);
    public final WebRtcTask disconnectTask = new WebRtcTask(this, 1);
    public final WebRtcTask statsTask = new WebRtcTask(this, 2);
    // Also read from the data channel observer's callback thread.
    public volatile BufferedStreamSession playback;
    public VideoTrack videoTrack;
    public DataChannel dataChannel;
    /**
     * Set once the answer is the local description, one of the conditions finishGathering waits
     * for.
     */
    public boolean localAnswerSet;
    /**
     * Becomes true once the controller has stored the answer, so it is handed over only once.
     */
    public boolean answerApplied;
    /**
     * While set, startPlaybackIfReady sends "playing" over an open channel.
     */
    public boolean playing;
    public boolean closed;

    public ShareSession(ShareController controller, PeerConnectionFactory factory, EglBase.Context eglContext,
                 SurfaceViewRenderer videoRenderer, SurfaceView surfaceView, ReceiverActivity activity,
                 String shareId, double bufferSeconds, String format, boolean debug) {
        this.controller = controller;
        this.videoRenderer = videoRenderer;
        this.surfaceView = surfaceView;
        this.bufferSeconds = bufferSeconds;
        this.format = format;
        this.activity = activity;
        this.shareId = shareId;
        this.debug = debug;
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(Collections.emptyList());
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = factory.createPeerConnection(config, new SharePeerObserver(this));
        // createPeerConnection returns null on failure, which is turned into an exception here.
        if (peerConnection == null) {
            throw new IllegalStateException("Could not create a WebRTC connection");
        }
        // Buffered shares do not initialise the WebRTC renderer, and close skips releasing it to
        // match.
        if (bufferSeconds > 0.0) {
            return;
        }
        try {
            videoRenderer.init(eglContext, new RendererEventsListener(this, activity));
        } catch (RuntimeException error) {
            videoRenderer.release();
            peerConnection.dispose();
            throw error;
        }
    }

    /**
     * Runs only after the answer is set as the local description and ICE gathering is COMPLETE.
     * At that point the local description is final and can be handed over.
     */
    public static void finishGathering(ShareSession share) {
        if (!share.closed && !share.answerApplied && share.localAnswerSet
                && share.peerConnection.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
            ShareController controller = share.controller;
            String shareId = share.shareId;
            String answer = share.peerConnection.getLocalDescription().description;
            boolean accepted;
            // Checks ownership and stores the answer under the controller's lock, so a stop or
            // reset handled in between is seen; clearing offerSdp also keeps the 18 s idle expiry
            // from resetting an answered share.
            synchronized (controller) {
                if (!shareId.equals(controller.ownerId)) {
                    accepted = false;
                } else {
                    controller.answerSdp = answer;
                    controller.offerSdp = null;
                    accepted = true;
                }
            }
            share.answerApplied = accepted;
            if (!accepted) {
                share.showError("The share expired. Start a new share.");
            }
        }
    }

    /**
     * Can be called repeatedly: it waits until the data channel exists and is OPEN, and ends the
     * share if the channel has CLOSED.
     */
    public void startPlaybackIfReady() {
        if (closed || dataChannel == null) {
            return;
        }
        if (dataChannel.state() == DataChannel.State.CLOSED) {
            showError("Sharing ended.");
            return;
        }
        if (dataChannel.state() != DataChannel.State.OPEN) {
            return;
        }
        // For buffered shares, the first call with an open channel creates playback, cancels the
        // start timeout and sends "ready"; later calls, and every call for live shares, send
        // "playing" once playing is set.
        if (bufferSeconds > 0.0 && playback == null) {
            try {
                playback = new BufferedStreamSession(surfaceView, mainHandler, new PlaybackListener(this),
                        bufferSeconds, format, debug);
                mainHandler.removeCallbacks(startTimeoutTask);
                sendMessage("ready");
            } catch (RuntimeException error) {
                Log.w("FendeTix", "Could not open buffered playback", error);
                showError("The TV could not open buffered playback.");
            }
        } else if (playing) {
            sendMessage("playing");
        }
    }

    public void showError(String message) {
        // Does nothing once closed.
        if (!closed) {
            activity.stopAndNotify(message);
        }
    }

    @Override
    public void close() {
        // Order matters: pending tasks are cancelled first, then the renderer is detached from the
        // video track, then playback is closed, and the data channel is torn down before the peer
        // connection is disposed.
        closed = true;
        mainHandler.removeCallbacks(startTimeoutTask);
        mainHandler.removeCallbacks(disconnectTask);
        mainHandler.removeCallbacks(statsTask);
        if (videoTrack != null) {
            videoTrack.removeSink(videoRenderer);
        }
        if (playback != null) {
            playback.close();
        }
        if (dataChannel != null) {
            // Unregistering first stops observer callbacks during teardown.
            dataChannel.unregisterObserver();
            dataChannel.close();
            dataChannel.dispose();
        }
        peerConnection.dispose();
        // The renderer is released only for live shares, matching the constructor.
        if (bufferSeconds == 0.0) {
            videoRenderer.clearImage();
            videoRenderer.release();
        }
    }

    public void sendMessage(String text) {
        // Sends the text as UTF-8 in a non-binary message, and skips it silently unless the
        // channel is OPEN.
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            dataChannel.send(new DataChannel.Buffer(
                    ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
        }
    }
}
