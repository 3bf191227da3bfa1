// Stand-in for org.webrtc.VideoSink, the WebRTC interface of the same name.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
