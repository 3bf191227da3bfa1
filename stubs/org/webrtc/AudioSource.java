// Stand-in for org.webrtc.AudioSource: the stand-in captures no audio.
package org.webrtc;

/**
 * Here not a MediaSource, as the library's AudioSource is.
 */
public class AudioSource {
}
