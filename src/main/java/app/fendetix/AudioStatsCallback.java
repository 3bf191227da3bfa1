/*
 * Receives a stats report from a peer connection and logs the members of every inbound RTP entry
 * whose kind is audio.
 */
package app.fendetix;

import android.util.Log;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Mode 16: logs the inbound audio stats of a live share.
 */
public final class AudioStatsCallback implements RTCStatsCollectorCallback {
    public final int mode;

    public AudioStatsCallback(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        for (RTCStats stats : report.getStatsMap().values()) {
            // Calling equals on the literals means a null type or a missing kind fails the test
            // instead of throwing.
            if ("inbound-rtp".equals(stats.getType()) && "audio".equals(stats.getMembers().get("kind"))) {
                Log.d("FendeTix", "Native audio stats " + stats.getMembers());
            }
        }
    }
}
