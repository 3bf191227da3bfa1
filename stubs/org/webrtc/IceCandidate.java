// Stand-in for org.webrtc.IceCandidate: the loopback stand-in gathers no candidates.
package org.webrtc;

/**
 * No fields here; the library's candidate carries sdpMid, sdpMLineIndex and sdp.
 */
public class IceCandidate {
}
