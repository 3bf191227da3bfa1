// Stand-in for org.webrtc.MediaStreamTrack, the base of the stand-in's tracks.
package org.webrtc;

/**
 * Empty here; the library's track has an id, a kind and an enabled flag.
 */
public class MediaStreamTrack {
}
