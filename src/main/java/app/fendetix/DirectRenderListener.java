/*
 * Analytics listener for direct playback, added only in debuggable builds. It logs when audio
 * output starts advancing and when the first video frame renders.
 */
package app.fendetix;

import android.util.Log;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class DirectRenderListener implements AnalyticsListener {
    @Override
    public final void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
        Log.i("FendeTix", "Direct audio output started");
    }

    @Override
    public final void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        Log.i("FendeTix", "Direct video rendered");
    }
}
