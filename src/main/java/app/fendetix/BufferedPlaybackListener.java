/*
 * Player listener for buffered playback that turns ExoPlayer events into session state and user
 * feedback. Buffering marks the session stalled, pauses the player and starts the
 * BufferWatchdogTask stall check, which later resumes playback. The start of playing hides the
 * overlay and sends "playing". The end of the stream and player errors both go to the
 * PlaybackListener's showError. After the session closes, every handler does nothing, apart from
 * the error log in onPlayerError.
 */
package app.fendetix;

import android.os.Handler;
import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import java.math.BigDecimal;

import support.PlaybackListener;

public final class BufferedPlaybackListener implements Player.Listener {
    /**
     * Used only to format the Buffering status text.
     */
    public final double bufferTargetSeconds;
    public final Handler handler;
    public final BufferedStreamSession session;
    public final PlaybackListener sink;

    public BufferedPlaybackListener(BufferedStreamSession bufferedStreamSession, PlaybackListener playbackListener, double bufferTargetSeconds, Handler handler) {
        this.session = bufferedStreamSession;
        this.sink = playbackListener;
        this.bufferTargetSeconds = bufferTargetSeconds;
        this.handler = handler;
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        // The failure is logged before the closed check, so errors that arrive after close still
        // reach the log.
        Log.w("FendeTix", "Native buffered playback failed", playbackException);
        if (this.session.closed) {
            return;
        }
        this.sink.showError("The TV could not play the buffered stream.");
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        BufferedStreamSession bufferedStreamSession = this.session;
        if (bufferedStreamSession.closed) {
            return;
        }
        PlaybackListener playbackListener = this.sink;
        // Buffering pauses playback, shows the buffer target and restarts the stall check. The
        // watchdog resumes once enough is buffered.
        if (state == Player.STATE_BUFFERING) {
            bufferedStreamSession.stalled = true;
            bufferedStreamSession.player.setPlayWhenReady(false);
            Log.i("FendeTix", "Native buffer waiting aheadMs=" + bufferedStreamSession.getBufferedAheadMs());
            ShareSession shareSession = playbackListener.session;
            // valueOf keeps the double's short decimal form: 4.0 becomes 4.0, stripTrailingZeros
            // makes it 4, and the status reads "Buffering 4 seconds…". A target of 2.5 stays 2.5.
            BigDecimal decimal = BigDecimal.valueOf(this.bufferTargetSeconds);
            // A zero target is shown as a plain "0".
            shareSession.activity.showStatus("Buffering " + (decimal.signum() == 0 ? BigDecimal.ZERO : decimal.stripTrailingZeros()).toPlainString() + " seconds\u2026");
            shareSession.sendMessage("buffering");
            // Removing first keeps a single stall check queued when buffering repeats.
            this.handler.removeCallbacks(bufferedStreamSession.stallCheck);
            this.handler.post(bufferedStreamSession.stallCheck);
        } else if (state == Player.STATE_ENDED) {
            // The end of the stream takes the same showError path as a failure, with its own
            // message.
            playbackListener.showError("Sharing ended.");
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            BufferedStreamSession bufferedStreamSession = this.session;
            if (!bufferedStreamSession.closed) {
                // aheadMs is the value stored when the stall check last resumed playback, or 0 if
                // it never has.
                Log.i("FendeTix", "Native buffer playing aheadMs=" + bufferedStreamSession.aheadMs);
                ShareSession shareSession = this.sink.session;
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
        this.sink.session.activity.setVideoSize(Math.round(videoSize.width * videoSize.pixelWidthHeightRatio), videoSize.height);
    }
}
