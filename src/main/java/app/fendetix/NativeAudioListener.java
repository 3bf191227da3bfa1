/*
 * Analytics listener, added to buffered playback in debug mode, that logs when audio output starts
 * advancing.
 */
package app.fendetix;

import android.util.Log;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class NativeAudioListener implements AnalyticsListener {
    @Override
    public final void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
        Log.d("FendeTix", "Native audio output started");
    }
}
