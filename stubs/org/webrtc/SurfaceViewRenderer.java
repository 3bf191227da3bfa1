// Stand-in for org.webrtc.SurfaceViewRenderer: a SurfaceView that, once initialised, reports the
// first frame and every change of frame size or rotation to its RendererEvents; it draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile RendererCommon.RendererEvents events;
    private boolean firstFrameRendered;
    private int width;
    private int height;
    private int rotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * The shared EGL context is ignored in this stub; the real renderer uses it to set up its own
     * drawing context.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameRendered = false;
        width = 0;
    }

    public void release() {
        events = null;
    }

    public void clearImage() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents current = events;
        if (current == null) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            current.onFirstFrameRendered();
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        if (buffer.getWidth() != width || buffer.getHeight() != height || frame.getRotation() != rotation) {
            width = buffer.getWidth();
            height = buffer.getHeight();
            rotation = frame.getRotation();
            current.onFrameResolutionChanged(width, height, rotation);
        }
    }
}
