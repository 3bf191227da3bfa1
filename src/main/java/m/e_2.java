package m;

import android.util.Log;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Mode 16: logs the inbound audio stats of a live share.
 */
public final class e_2 implements RTCStatsCollectorCallback {
    public final int mode;

    public e_2(int i) {
        this.mode = i;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        for (RTCStats stats : report.getStatsMap().values()) {
            if ("inbound-rtp".equals(stats.getType()) && "audio".equals(stats.getMembers().get("kind"))) {
                Log.d("FendeTix", "Native audio stats " + stats.getMembers());
            }
        }
    }
}
