package app.fendetix;

import android.os.Handler;

import com.rootpid.beam.ReceiverActivity;

import e.I_2;
import e.L_2;
import e.c0_2;

/**
 * Turns player events for direct playback into answers to the share controller under sessionId.
 */
public final class DirectPlaybackListener implements L_2 {
    public final ReceiverActivity activity;
    public final Handler handler;
    public final String sessionId;
    public final DirectPlaybackSession session;
    public final ShareController sink;

    public DirectPlaybackListener(DirectPlaybackSession directPlaybackSession, Handler handler, ShareController shareController, String str, ReceiverActivity receiverActivity) {
        this.session = directPlaybackSession;
        this.handler = handler;
        this.sink = shareController;
        this.sessionId = str;
        this.activity = receiverActivity;
    }

    @Override
    public final void a(I_2 playbackException) {
        // Reported through fail(), which does nothing once the session is closed.
        this.session.fail("error", "The TV could not play this source directly. Try Live or Buffered.");
    }

    @Override
    public final void e(int i) {
        DirectPlaybackSession directPlaybackSession = this.session;
        if (directPlaybackSession.closed) {
            return;
        }
        // State 2 reports loading, and state 4 ends the session with "ended".
        if (i == 2) {
            this.sink.setAnswer(this.sessionId, "loading", null);
        }
        if (i == 4) {
            directPlaybackSession.fail("ended", "Playback ended.");
        }
    }

    @Override
    public final void C(boolean z) {
        DirectPlaybackSession directPlaybackSession = this.session;
        if (directPlaybackSession.closed || !z) {
            return;
        }
        Handler handler = this.handler;
        // The first switch to playing cancels the 25 s start timeout.
        handler.removeCallbacks(directPlaybackSession.timeoutTask);
        this.sink.setAnswer(this.sessionId, "playing", null);
        this.activity.hideOverlay();
    }

    @Override
    public final void b(c0_2 videoSize) {
        if (this.session.closed) {
            return;
        }
        // Width is scaled and rounded, and height is passed unchanged.
        this.activity.setVideoSize(Math.round(videoSize.a * videoSize.c), videoSize.b);
    }
}
