/*
 * Implements the WebRTC audio-track callback so that a debug log entry marks when native audio
 * output begins, while stop events are ignored.
 */
package app.fendetix;

import android.util.Log;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Logs when WebRTC audio playback starts.
 */
public final class AudioTrackLogger implements JavaAudioDeviceModule.AudioTrackStateCallback {
    @Override
    public void onWebRtcAudioTrackStart() {
        Log.d("FendeTix", "Native audio output started");
    }

    @Override
    public void onWebRtcAudioTrackStop() {
    }
}
