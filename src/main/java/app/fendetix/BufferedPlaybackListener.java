package app.fendetix;

import android.os.Handler;
import android.util.Log;

import com.rootpid.beam.ReceiverActivity;

import e.I_2;
import e.L_2;
import e.c0_2;

import java.math.BigDecimal;
import java.math.BigInteger;

import l.D_2;

/**
 * Forwards player events for a buffered session to the share session. Apart from the failure log,
 * every callback does nothing after close.
 */
public final class BufferedPlaybackListener implements L_2 {
    public final double aheadSeconds;
    public final Handler handler;
    public final BufferedStreamSession session;
    public final B.d_2 sink;

    public BufferedPlaybackListener(BufferedStreamSession bufferedStreamSession, B.d_2 playbackListener, double d, Handler handler) {
        this.session = bufferedStreamSession;
        this.sink = playbackListener;
        this.aheadSeconds = d;
        this.handler = handler;
    }

    @Override
    public final void a(I_2 playbackException) {
        Log.w("FendeTix", "Native buffered playback failed", playbackException);
        if (this.session.closed) {
            return;
        }
        this.sink.J("The TV could not play the buffered stream.");
    }

    @Override
    public final void e(int i) {
        double bufferTargetSeconds;
        BufferedStreamSession bufferedStreamSession = this.session;
        if (bufferedStreamSession.closed) {
            return;
        }
        B.d_2 playbackListener = this.sink;
        // State 2 pauses playback, shows the buffer target and restarts the stall check. The
        // watchdog resumes once enough is buffered.
        if (i == 2) {
            bufferedStreamSession.stalled = true;
            D_2 player = bufferedStreamSession.player;
            player.E();
            player.B(1, false);
            Log.i("FendeTix", "Native buffer waiting aheadMs=" + bufferedStreamSession.getBufferedAheadMs());
            bufferTargetSeconds = this.aheadSeconds;
            ShareSession shareSession = (ShareSession) playbackListener.f;
            ReceiverActivity receiverActivity = shareSession.activity;
            // stripTrailingZeros shows 4.0 as "4" and leaves 2.5 as "2.5".
            BigDecimal decimal = BigDecimal.valueOf(bufferTargetSeconds);
            // A zero target is shown as a plain "0".
            receiverActivity.showStatus("Buffering " + (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros()).toPlainString() + " seconds\u2026");
            shareSession.sendMessage("buffering");
            BufferWatchdogTask bufferWatchdogTask = bufferedStreamSession.stallCheck;
            Handler handler = this.handler;
            // Removing first keeps a single stall check queued when state 2 repeats.
            handler.removeCallbacks(bufferWatchdogTask);
            handler.post(bufferWatchdogTask);
        } else if (i == 4) {
            playbackListener.J("Sharing ended.");
        }
    }

    @Override
    public final void C(boolean z) {
        // Only a change to true announces playing. False is ignored.
        if (z) {
            BufferedStreamSession bufferedStreamSession = this.session;
            if (!bufferedStreamSession.closed) {
                Log.i("FendeTix", "Native buffer playing aheadMs=" + bufferedStreamSession.aheadMs);
                ShareSession shareSession = (ShareSession) this.sink.f;
                shareSession.activity.hideOverlay();
                shareSession.sendMessage("playing");
            }
        }
    }

    @Override
    public final void b(c0_2 videoSize) {
        if (this.session.closed) {
            return;
        }
        // Width is scaled by videoSize.c and rounded, e.g. 1440 × 1.3333 gives 1920. Height is
        // passed unchanged.
        int round = Math.round(videoSize.a * videoSize.c);
        B.d_2 playbackListener = this.sink;
        int i = videoSize.b;
        ((ShareSession) playbackListener.f).activity.setVideoSize(round, i);
    }
}
