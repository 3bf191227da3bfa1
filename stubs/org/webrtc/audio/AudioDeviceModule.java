// Stand-in for org.webrtc.audio.AudioDeviceModule, the WebRTC interface of the same name.
package org.webrtc.audio;

public interface AudioDeviceModule {
}
