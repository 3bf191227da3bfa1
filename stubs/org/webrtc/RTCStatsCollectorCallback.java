// Stand-in for org.webrtc.RTCStatsCollectorCallback, the WebRTC interface of the same name.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
