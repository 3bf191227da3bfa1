/*
 * BufferedStreamSession posts this Runnable on its handler, and mode picks one of two roles. Mode
 * 0 runs while playback is stalled. It resumes the player once enough is buffered, reports an
 * error after 45 s with no incoming data, and otherwise re-posts the session's stallCheck every
 * 100 ms. Any other mode logs one line of decoder and buffer figures and re-posts sampleLogger
 * every second. Both roles stop re-posting once the session is closed, and mode 0 also stops once
 * stalled has been cleared.
 */
package app.fendetix;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

public final class BufferWatchdogTask implements Runnable {
    /**
     * 0 selects the stall check, and every other value selects the sample logger.
     */
    public final int mode;
    public final BufferedStreamSession session;

    public BufferWatchdogTask(BufferedStreamSession bufferedStreamSession, int mode) {
        this.mode = mode;
        this.session = bufferedStreamSession;
    }

    @Override
    public final void run() {
        BufferedStreamSession bufferedStreamSession = this.session;
        switch (this.mode) {
            case 0:
                // A closed session or a cleared stalled flag skips the check without re-posting,
                // which ends the 100 ms loop.
                if (!bufferedStreamSession.closed && bufferedStreamSession.stalled) {
                    long bufferedAheadMs = bufferedStreamSession.getBufferedAheadMs();
                    // Resume only when the buffered lead reaches the target and the player is
                    // ready, e.g. 4200 ms against a 4.0 s target passes.
                    if (bufferedAheadMs / 1000.0 >= bufferedStreamSession.bufferTargetSeconds) {
                        ExoPlayer player = bufferedStreamSession.player;
                        if (player.getPlaybackState() == Player.STATE_READY) {
                            bufferedStreamSession.stalled = false;
                            // aheadMs keeps the lead at resume time, and BufferedPlaybackListener
                            // logs it when playing starts.
                            bufferedStreamSession.aheadMs = bufferedAheadMs;
                            player.setPlayWhenReady(true);
                            return;
                        }
                    }
                    // lastDataMs is updated by handleMessage on every data-channel message. With
                    // last data at 10000 and now 55000, the 45000 ms limit is reached, so an error
                    // is shown and nothing is re-posted.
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
                if (!bufferedStreamSession.closed) {
                    ExoPlayer player = bufferedStreamSession.player;
                    DecoderCounters decoderCounters = player.getVideoDecoderCounters();
                    Format format = player.getVideoFormat();
                    // Before the player has a video decoder and format, the sample is skipped but
                    // the task still re-posts itself.
                    if (decoderCounters != null && format != null) {
                        // ensureUpdated is called before the counters are read, so they include
                        // updates made on the renderer thread.
                        decoderCounters.ensureUpdated();
                        String sample = "Native buffer sample " + SystemClock.elapsedRealtime() + " " + player.getCurrentPosition() + " " + bufferedStreamSession.getBufferedAheadMs() + " " + decoderCounters.renderedOutputBufferCount + " " + decoderCounters.droppedBufferCount + " " + format.width + " " + format.height + " " + format.sampleMimeType + " ";
                        Log.d("FendeTix", sample + player.isPlaying());
                    }
                    bufferedStreamSession.handler.postDelayed(bufferedStreamSession.sampleLogger, 1000);
                    return;
                }
                return;
        }
    }
}
