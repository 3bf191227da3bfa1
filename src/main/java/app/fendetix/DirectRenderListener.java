package app.fendetix;

import android.util.Log;

import m.b_2;

/**
 * Debug-only listener that logs audio start and rendered video.
 */
public final class DirectRenderListener implements b_2 {
    @Override
    public final void i() {
        Log.i("FendeTix", "Direct audio output started");
    }

    @Override
    public final void c() {
        Log.i("FendeTix", "Direct video rendered");
    }
}
