// Stand-in for org.webrtc.VideoTrack: a sent track passes its source's frames to the tracks that
// the PeerConnection stand-in joined to it, and each hands them to its sinks on the stand-in's thread.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final List<VideoTrack> receivers = new CopyOnWriteArrayList<>();
    volatile long framesReceived;

    VideoTrack() {
    }

    VideoTrack(VideoSource source) {
        source.tracks.add(this);
    }

    /** Makes the receiving side's track of this one. */
    VideoTrack connect() {
        VideoTrack receiver = new VideoTrack();
        receivers.add(receiver);
        return receiver;
    }

    void send(VideoFrame frame) {
        for (VideoTrack receiver : receivers) {
            PeerConnection.THREAD.execute(() -> {
                receiver.framesReceived++;
                for (VideoSink sink : receiver.sinks) {
                    sink.onFrame(frame);
                }
            });
        }
    }

    /**
     * In this stub a null sink or a repeat of the same sink is simply added, whereas WebRTC
     * rejects null and ignores a repeat.
     */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
