// Stand-in for org.webrtc.AudioTrack: it marks an audio m-line; the stand-in carries no samples.
package org.webrtc;

/**
 * No setVolume here, unlike the library's AudioTrack.
 */
public class AudioTrack extends MediaStreamTrack {
}
