package app.fendetix;

import com.rootpid.beam.ReceiverActivity;

/**
 * Applies a frame size on the handler thread, swapping width and height for rotations of 90 or
 * 270.
 */
public final class FrameSizeTask implements Runnable {
    public final ReceiverActivity activity;
    public final int height;
    public final RendererEventsListener owner;
    public final int rotation;
    public final int width;

    public FrameSizeTask(RendererEventsListener rendererEventsListener, ReceiverActivity receiverActivity, int i, int i2, int i3) {
        this.owner = rendererEventsListener;
        this.activity = receiverActivity;
        this.rotation = i;
        this.width = i2;
        this.height = i3;
    }

    @Override
    public final void run() {
        if (this.owner.owner.closed) {
            return;
        }
        int i = this.rotation;
        int i2 = this.width;
        int i3 = this.height;
        ReceiverActivity receiverActivity = this.activity;
        // e.g. rotation 90 with 1920×1080 sets 1080×1920, while rotation 180 keeps 1920×1080.
        if (i % 180 == 0) {
            receiverActivity.setVideoSize(i2, i3);
        } else {
            receiverActivity.setVideoSize(i3, i2);
        }
    }
}
