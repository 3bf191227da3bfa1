/*
 * RendererEventsListener posts this Runnable on the share session's main handler to pass a WebRTC
 * frame size to the activity. Width and height are swapped for quarter-turn rotations, and nothing
 * happens once the owning ShareSession is closed.
 */
package app.fendetix;

import com.rootpid.beam.ReceiverActivity;

public final class FrameSizeTask implements Runnable {
    public final ReceiverActivity activity;
    public final int height;
    public final RendererEventsListener owner;
    public final int rotation;
    public final int width;

    public FrameSizeTask(RendererEventsListener rendererEventsListener, ReceiverActivity receiverActivity, int rotation, int width, int height) {
        this.owner = rendererEventsListener;
        this.activity = receiverActivity;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        if (this.owner.owner.closed) {
            return;
        }
        // For 640×480 at rotation 90, 90 % 180 is 90, so the activity gets 480×640.
        if (this.rotation % 180 == 0) {
            this.activity.setVideoSize(this.width, this.height);
        } else {
            this.activity.setVideoSize(this.height, this.width);
        }
    }
}
