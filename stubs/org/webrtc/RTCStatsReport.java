// Stand-in for org.webrtc.RTCStatsReport: the stats that the PeerConnection stand-in counts.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    /**
     * The timestamp is discarded; WebRTC's class keeps it.
     */
    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
