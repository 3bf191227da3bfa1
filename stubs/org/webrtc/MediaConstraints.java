// Stand-in for org.webrtc.MediaConstraints: the stand-in reads no constraints.
package org.webrtc;

/**
 * Empty here; the library's holds mandatory and optional key-value lists.
 */
public class MediaConstraints {
}
