// Stand-in for org.webrtc.PeerConnection (WebRTC's native engine does not load on this JVM): an
// in-process loopback. Two connections are joined once each holds the other's description, found
// by the ice-ufrag that the description names. Callbacks come on the stand-in's own thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    static final ExecutorService THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, PeerConnection> BY_UFRAG = new ConcurrentHashMap<>();
    private static final Pattern UFRAG = Pattern.compile("(?m)^a=ice-ufrag:(\\S+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        /**
         * The server list is ignored because no ICE runs, unlike the library, which gathers
         * candidates through these servers.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final String ufrag = Long.toHexString(RANDOM.nextLong());
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<MediaStreamTrack> received = new ArrayList<>();
    private final List<DataChannel> receivedChannels = new ArrayList<>();
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private volatile IceGatheringState gathering = IceGatheringState.NEW;
    private PeerConnection peer;
    private boolean closed;
    private boolean playingOut;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        BY_UFRAG.put(ufrag, this);
    }

    /**
     * The label and init are ignored, and the channel stays CONNECTING until join opens it; the
     * library's channel keeps its label and settings.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel();
        THREAD.execute(() -> channels.add(channel));
        return channel;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        THREAD.execute(() -> tracks.add(track));
        return new RtpSender();
    }

    /**
     * Constraints are ignored. The offer always names VP8 for video and Opus for audio, one m-line
     * per track in addTrack order, plus a data m-line only when a channel exists. The library's
     * offer instead lists what its factory supports. The single thread runs earlier addTrack and
     * createDataChannel work first.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        THREAD.execute(() -> {
            StringBuilder sdp = header();
            int mid = 0;
            for (MediaStreamTrack track : tracks) {
                boolean video = track instanceof VideoTrack;
                sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                        .append("a=mid:").append(mid++).append("\r\na=sendonly\r\n")
                        .append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
            }
            if (!channels.isEmpty()) {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid)
                        .append("\r\na=sctp-port:5000\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /** The answer takes each of the offer's m-lines with its mid, codecs and the opposite direction. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        THREAD.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer.");
                return;
            }
            StringBuilder sdp = header();
            for (String line : remote.description.split("\r?\n")) {
                if (line.startsWith("m=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")
                        || line.startsWith("a=sctp-port:")) {
                    sdp.append(line).append("\r\n");
                } else if (line.equals("a=sendonly") || line.equals("a=recvonly")) {
                    sdp.append(line.equals("a=sendonly") ? "a=recvonly" : "a=sendonly").append("\r\n");
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(Math.abs(RANDOM.nextInt())).append(" 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(Long.toHexString(RANDOM.nextLong()))
                .append("\r\n");
    }

    /**
     * Gathering jumps from GATHERING to COMPLETE with no onIceCandidate call and no signaling
     * change, while the library reports each candidate it finds.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        THREAD.execute(() -> {
            local = description;
            sdpObserver.onSetSuccess();
            gathering = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(gathering);
            gathering = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(gathering);
            join();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        THREAD.execute(() -> {
            // Only the v=0 start and an ice-ufrag line are checked, whereas the library parses the
            // whole description and fails one it cannot apply.
            if (!description.description.startsWith("v=0") || !UFRAG.matcher(description.description).find()) {
                sdpObserver.onSetFailure("Invalid session description.");
                return;
            }
            remote = description;
            sdpObserver.onSetSuccess();
            join();
        });
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    public IceGatheringState iceGatheringState() {
        return gathering;
    }

    private static String ufragOf(SessionDescription description) {
        Matcher matcher = UFRAG.matcher(description.description);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** Joins this connection and the one its remote description names, once both hold each other's. */
    private void join() {
        if (closed || peer != null || local == null || remote == null) {
            return;
        }
        PeerConnection other = BY_UFRAG.get(ufragOf(remote));
        if (other == null || other.closed || other.peer != null || other.remote == null || !ufrag.equals(ufragOf(other.remote))) {
            return;
        }
        peer = other;
        other.peer = this;
        for (PeerConnection side : new PeerConnection[] {this, other}) {
            side.observer.onIceConnectionChange(IceConnectionState.CHECKING);
        }
        for (PeerConnection side : new PeerConnection[] {this, other}) {
            side.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            for (MediaStreamTrack track : side.tracks) {
                MediaStreamTrack copy = track instanceof VideoTrack ? ((VideoTrack) track).connect() : new AudioTrack();
                side.peer.received.add(copy);
                side.peer.observer.onTrack(new RtpTransceiver(new RtpReceiver(copy)));
            }
            for (DataChannel channel : side.channels) {
                DataChannel copy = channel.connect();
                side.peer.receivedChannels.add(copy);
                side.peer.observer.onDataChannel(copy);
                channel.changeState(DataChannel.State.OPEN);
            }
            SessionDescription offer = side.remote.type == SessionDescription.Type.OFFER ? side.remote : side.local;
            if (side.factory.audioDeviceModule != null && offer.description.contains("\nm=audio")) {
                side.playingOut = true;
                side.factory.audioDeviceModule.playout(true);
            }
        }
    }

    /**
     * Reports only one inbound-rtp entry per received track and one data-channel entry per
     * received channel, with timestamps in microseconds; the library's report holds many more
     * kinds.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        THREAD.execute(() -> {
            Map<String, RTCStats> stats = new HashMap<>();
            long now = System.currentTimeMillis() * 1000;
            for (MediaStreamTrack track : received) {
                Map<String, Object> members = new HashMap<>();
                members.put("kind", track instanceof VideoTrack ? "video" : "audio");
                if (track instanceof VideoTrack) {
                    members.put("framesReceived", ((VideoTrack) track).framesReceived);
                }
                String id = "IT" + stats.size();
                stats.put(id, new RTCStats(now, "inbound-rtp", id, members));
            }
            for (DataChannel channel : receivedChannels) {
                String id = "D" + stats.size();
                stats.put(id, new RTCStats(now, "data-channel", id, channel.received()));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    /** Ends this side: its own channels close, and the other side sees its ICE connection drop. */
    public void close() {
        // No signaling change is reported on close, unlike the library, which moves to CLOSED.
        THREAD.execute(() -> {
            if (closed) {
                return;
            }
            closed = true;
            for (DataChannel channel : channels) {
                channel.changeState(DataChannel.State.CLOSED);
            }
            if (playingOut) {
                factory.audioDeviceModule.playout(false);
            }
            if (peer != null) {
                peer.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            }
        });
    }

    public void dispose() {
        close();
        BY_UFRAG.remove(ufrag);
    }
}
