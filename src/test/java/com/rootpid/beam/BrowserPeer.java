/*
 * Plays the browser's side in receiver tests with a real WebRTC peer connection. It creates the
 * data channel and adds screen video and tab audio as asked. It also produces a fully gathered
 * offer, applies the TV's answer, pushes blank frames and sends text or binary messages. Messages
 * from the TV are collected as UTF-8 strings for tests to poll. Field initializers run in order,
 * so the factory exists before the connection and the connection before the channel; the
 * constructor then registers for channel events.
 */
package com.rootpid.beam;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

/** The browser's side of a share: its peer connection, data channel and screen video. */
final class BrowserPeer implements PeerConnection.Observer, DataChannel.Observer {
    /**
     * Builds no initialization of its own, so the library must already be initialized, as the
     * activity's onCreate does.
     */
    final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    final PeerConnection connection = factory.createPeerConnection(
            new PeerConnection.RTCConfiguration(Collections.emptyList()), this);
    final DataChannel channel = connection.createDataChannel("beam", new DataChannel.Init());
    final VideoSource video = factory.createVideoSource(true);
    /**
     * Written from WebRTC's callbacks and read by the tests, so it is a copy-on-write list.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Completed when gathering reports COMPLETE, so offer() returns SDP that holds every
     * candidate.
     */
    final CompletableFuture<Void> gathered = new CompletableFuture<>();

    /** A live share sends the screen's video, and the tab's audio when asked; a buffered one neither. */
    BrowserPeer(boolean live, boolean audio) {
        channel.registerObserver(this);
        if (live) {
            connection.addTrack(factory.createVideoTrack("screen", video));
        }
        if (audio) {
            connection.addTrack(factory.createAudioTrack("tab", factory.createAudioSource(new MediaConstraints())));
        }
    }

    String offer() throws Exception {
        CompletableFuture<SessionDescription> created = new CompletableFuture<>();
        // Creation is awaited for up to 5 s. The local description is then set without waiting for
        // its success, and gathering is awaited for up to 5 s.
        connection.createOffer(observer(created), new MediaConstraints());
        connection.setLocalDescription(observer(null), created.get(5, TimeUnit.SECONDS));
        gathered.get(5, TimeUnit.SECONDS);
        // onIceCandidate sends nothing, so the candidates must travel inside this SDP.
        return connection.getLocalDescription().description;
    }

    void answer(String sdp) {
        connection.setRemoteDescription(observer(null), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    void frame(int width, int height, int rotation) {
        // Each call pushes one blank I420 frame of the given size and rotation with timestamp 0.
        video.getCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(width, height), rotation, 0));
    }

    void send(byte[] data, boolean binary) {
        // binary marks the message as binary; the String overload sends UTF-8 with binary false.
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
    }

    void send(String text) {
        send(text.getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Used for both create and set; with a null future only the set callbacks may fire, since
     * onCreateSuccess would dereference it.
     */
    private static SdpObserver observer(CompletableFuture<SessionDescription> created) {
        return new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                created.complete(description);
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                created.completeExceptionally(new IllegalStateException(error));
            }

            @Override
            public void onSetFailure(String error) {
                // A failed set has no future to complete, so it throws instead.
                throw new IllegalStateException(error);
            }
        };
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Binary and text messages alike are decoded as UTF-8.
        messages.add(StandardCharsets.UTF_8.decode(buffer.data).toString());
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            gathered.complete(null);
        }
    }

    /**
     * The remaining callbacks are unused by the tests.
     */
    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
