package app.fendetix;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Two jobs chosen by mode: 0 is the stall check, and any other value is the once-a-second debug
 * sample log.
 */
public final class BufferWatchdogTask implements Runnable {
    public final int mode;
    public final BufferedStreamSession session;

    public BufferWatchdogTask(BufferedStreamSession bufferedStreamSession, int i) {
        this.mode = i;
        this.session = bufferedStreamSession;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BufferedStreamSession bufferedStreamSession = this.session;
                // Rechecking stops once the session closes or stalled is cleared.
                // BufferedPlaybackListener sets stalled when it pauses.
                if (!bufferedStreamSession.closed && bufferedStreamSession.stalled) {
                    long bufferedAheadMs = bufferedStreamSession.getBufferedAheadMs();
                    // Resume only when the buffered lead reaches the target and the player state
                    // is 3, e.g. 4200 ms against a 4.0 s target passes.
                    if (bufferedAheadMs / 1000.0d >= bufferedStreamSession.bufferTargetSeconds) {
                        ExoPlayer player = bufferedStreamSession.player;
                        if (player.getPlaybackState() == 3) {
                            bufferedStreamSession.stalled = false;
                            // The lead at resume is kept for the "playing" log line.
                            bufferedStreamSession.aheadMs = bufferedAheadMs;
                            player.setPlayWhenReady(true);
                            return;
                        }
                    }
                    // No data for 45 s reports an error and ends the check. Otherwise it polls
                    // again in 100 ms.
                    if (SystemClock.elapsedRealtime() - bufferedStreamSession.lastDataMs >= 45000) {
                        bufferedStreamSession.listener.showError("The TV stopped receiving video for the playback buffer.");
                        return;
                    } else {
                        bufferedStreamSession.handler.postDelayed(bufferedStreamSession.stallCheck, 100);
                        return;
                    }
                }
                return;
            default:
                BufferedStreamSession bufferedStreamSession2 = this.session;
                if (!bufferedStreamSession2.closed) {
                    ExoPlayer player2 = bufferedStreamSession2.player;
                    DecoderCounters decoderCounters = player2.getVideoDecoderCounters();
                    ExoPlayer player3 = bufferedStreamSession2.player;
                    Format format = player3.getVideoFormat();
                    if (decoderCounters != null && format != null) {
                        decoderCounters.ensureUpdated();
                        String sample = "Native buffer sample " + SystemClock.elapsedRealtime() + " " + bufferedStreamSession2.player.getCurrentPosition() + " " + bufferedStreamSession2.getBufferedAheadMs() + " " + decoderCounters.renderedOutputBufferCount + " " + decoderCounters.droppedBufferCount + " " + format.width + " " + format.height + " " + format.sampleMimeType + " ";
                        ExoPlayer player4 = bufferedStreamSession2.player;
                        boolean z = false;
                        if (player4.getPlaybackState() == 3 && player4.getPlayWhenReady()) {
                            if (player4.getPlaybackSuppressionReason() == 0) {
                                z = true;
                            }
                        }
                        Log.d("FendeTix", sample + z);
                    }
                    // Reschedules every second until the session closes, even when counters or
                    // format are missing.
                    bufferedStreamSession2.handler.postDelayed(bufferedStreamSession2.sampleLogger, 1000);
                    return;
                }
                return;
        }
    }
}
