// Stand-in for org.webrtc.RTCStats: one entry of the stand-in's stats report.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    /**
     * Unlike WebRTC's class, the timestamp and id are discarded.
     */
    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
