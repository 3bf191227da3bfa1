package app.fendetix;

import android.os.Handler;
import android.util.Log;

import com.rootpid.beam.ReceiverActivity;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.math.BigDecimal;
import java.math.BigInteger;

import support.PlaybackListener;

/**
 * Forwards player events for a buffered session to the share session. Apart from the failure log,
 * every callback does nothing after close.
 */
public final class BufferedPlaybackListener implements Player.Listener {
    public final double bufferTargetSeconds;
    public final Handler handler;
    public final BufferedStreamSession session;
    public final PlaybackListener sink;

    public BufferedPlaybackListener(BufferedStreamSession bufferedStreamSession, PlaybackListener playbackListener, double d, Handler handler) {
        this.session = bufferedStreamSession;
        this.sink = playbackListener;
        this.bufferTargetSeconds = d;
        this.handler = handler;
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        Log.w("FendeTix", "Native buffered playback failed", playbackException);
        if (this.session.closed) {
            return;
        }
        this.sink.showError("The TV could not play the buffered stream.");
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        double bufferTargetSeconds;
        BufferedStreamSession bufferedStreamSession = this.session;
        if (bufferedStreamSession.closed) {
            return;
        }
        PlaybackListener playbackListener = this.sink;
        // State 2 pauses playback, shows the buffer target and restarts the stall check. The
        // watchdog resumes once enough is buffered.
        if (i == 2) {
            bufferedStreamSession.stalled = true;
            ExoPlayer player = bufferedStreamSession.player;
            player.setPlayWhenReady(false);
            Log.i("FendeTix", "Native buffer waiting aheadMs=" + bufferedStreamSession.getBufferedAheadMs());
            bufferTargetSeconds = this.bufferTargetSeconds;
            ShareSession shareSession = (ShareSession) playbackListener.session;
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
            playbackListener.showError("Sharing ended.");
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        // Only a change to true announces playing. False is ignored.
        if (z) {
            BufferedStreamSession bufferedStreamSession = this.session;
            if (!bufferedStreamSession.closed) {
                Log.i("FendeTix", "Native buffer playing aheadMs=" + bufferedStreamSession.aheadMs);
                ShareSession shareSession = (ShareSession) this.sink.session;
                shareSession.activity.hideOverlay();
                shareSession.sendMessage("playing");
            }
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        if (this.session.closed) {
            return;
        }
        // Width is scaled by videoSize.pixelWidthHeightRatio and rounded, e.g. 1440 × 1.3333 gives
        // 1920. Height is passed unchanged.
        int round = Math.round(videoSize.width * videoSize.pixelWidthHeightRatio);
        PlaybackListener playbackListener = this.sink;
        int i = videoSize.height;
        ((ShareSession) playbackListener.session).activity.setVideoSize(round, i);
    }
}
