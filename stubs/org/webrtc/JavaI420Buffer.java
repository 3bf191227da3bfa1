// Stand-in for org.webrtc.JavaI420Buffer: a frame buffer of a given size.
package org.webrtc;

public class JavaI420Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only the size is kept; the library's allocate reserves Y, U and V planes.
     */
    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
