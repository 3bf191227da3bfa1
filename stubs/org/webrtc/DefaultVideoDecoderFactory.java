// Stand-in for org.webrtc.DefaultVideoDecoderFactory: the loopback stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * The context is ignored; the library's factory builds its hardware decoders on it.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
