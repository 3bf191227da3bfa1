// Stand-in for org.webrtc.VideoDecoderFactory: the loopback stand-in decodes nothing.
package org.webrtc;

public interface VideoDecoderFactory {
}
