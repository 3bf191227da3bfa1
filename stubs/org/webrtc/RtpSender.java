// Stand-in for org.webrtc.RtpSender, returned by the PeerConnection stand-in's addTrack.
package org.webrtc;

public class RtpSender {
}
