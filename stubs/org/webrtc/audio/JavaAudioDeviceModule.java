// Stand-in for org.webrtc.audio.JavaAudioDeviceModule: plays out nothing, but tells its track state
// callback when the PeerConnection stand-in starts and stops playing a received audio m-line.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static class Builder {
        private AudioTrackStateCallback audioTrackStateCallback;

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
            audioTrackStateCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(audioTrackStateCallback);
        }
    }

    private final AudioTrackStateCallback audioTrackStateCallback;

    private JavaAudioDeviceModule(AudioTrackStateCallback callback) {
        audioTrackStateCallback = callback;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /** Called by the PeerConnection stand-in. */
    public void playout(boolean started) {
        if (audioTrackStateCallback == null) {
            return;
        }
        if (started) {
            audioTrackStateCallback.onWebRtcAudioTrackStart();
        } else {
            audioTrackStateCallback.onWebRtcAudioTrackStop();
        }
    }

    /**
     * Does nothing in this stub; the real module frees its native audio resources here.
     */
    public void release() {
    }
}
