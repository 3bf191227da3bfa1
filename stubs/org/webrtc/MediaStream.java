// Stand-in for org.webrtc.MediaStream: the loopback stand-in reports no streams.
package org.webrtc;

/**
 * No track lists or id here, unlike the library's MediaStream.
 */
public class MediaStream {
}
