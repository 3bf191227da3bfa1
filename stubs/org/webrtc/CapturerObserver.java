// Stand-in for org.webrtc.CapturerObserver, the way frames enter a VideoSource.
package org.webrtc;

/**
 * Only onFrameCaptured here; the library's also has onCapturerStarted and onCapturerStopped.
 */
public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
