package app.fendetix;

import android.util.Log;

import m.b_2;

/**
 * Debug-only listener that logs when native audio output starts.
 */
public final class NativeAudioListener implements b_2 {
    @Override
    public final void i() {
        Log.d("FendeTix", "Native audio output started");
    }
}
