/*
 * Receives a live stream over a WebRTC data channel and plays it in ExoPlayer through a
 * disk-backed buffer. handleMessage appends binary messages to 8 MiB temp files in the cache
 * directory and reads text messages as the sender's timestamp. BufferedDataSource reads those
 * files back for a progressive media source. BufferWatchdogTask and BufferedPlaybackListener share
 * stalled, aheadMs and lastDataMs to hold playback until bufferTargetSeconds are buffered and to
 * notice a sender that has gone silent. close deletes the files, wakes any blocked reader and
 * releases the player, and the constructor calls it itself if preparing the player fails.
 */
package app.fendetix;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

import org.webrtc.DataChannel;

import support.PlaybackListener;

public final class BufferedStreamSession implements AutoCloseable {
    /**
     * Lead recorded at the last resume, used only for logging.
     */
    public long aheadMs;
    public final double bufferTargetSeconds;
    public final PlaybackBuffer buffer;
    /**
     * Session-level flag checked by listeners and tasks. It is separate from the buffer's own
     * closed flag, which guards the files.
     */
    public boolean closed;
    public final Handler handler;
    /**
     * Starts at construction time, so the 45 s silence limit counts from creation until the first
     * message arrives.
     */
    public volatile long lastDataMs = SystemClock.elapsedRealtime();
    /**
     * Highest timestamp received so far; it never decreases and is compared with the player
     * position in getBufferedAheadMs.
     */
    public volatile long lastTimestampMs;
    public final PlaybackListener listener;
    public final ExoPlayer player;
    /**
     * True from a buffering event until the stall check resumes playback.
     */
    public boolean stalled;
    /**
     * Each task is a single instance, so removeCallbacks can cancel it by identity.
     */
    public final BufferWatchdogTask stallCheck = new BufferWatchdogTask(this, 0);
    public final BufferWatchdogTask sampleLogger = new BufferWatchdogTask(this, 1);

    public BufferedStreamSession(SurfaceView surfaceView, Handler handler, PlaybackListener playbackListener, double bufferTargetSeconds, String format, boolean debug) {
        this.handler = handler;
        this.listener = playbackListener;
        Context context = surfaceView.getContext();
        this.bufferTargetSeconds = bufferTargetSeconds;
        this.buffer = new PlaybackBuffer(context.getCacheDir());
        // Loading keeps between 1000 ms and 4000 ms buffered. The two zero values let the player
        // start or resume with any data buffered, which leaves the real wait to the stall check's
        // target. Time thresholds take priority over the byte budget.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(1000, 4000, 0, 0)
                .setPrioritizeTimeOverSizeThresholds(true).build();
        this.player = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();
        this.player.setVideoSurfaceView(surfaceView);
        this.player.addListener(new BufferedPlaybackListener(this, playbackListener, bufferTargetSeconds, handler));
        if (debug) {
            this.player.addAnalyticsListener(new NativeAudioListener());
        }
        // The factory given the buffer serves as the DataSource.Factory, and the one wrapping the
        // format-based factory is cast to the extractor factory.
        BufferedMediaFactory dataSourceFactory = new BufferedMediaFactory(18, this.buffer);
        BufferedMediaFactory streamFactory = new BufferedMediaFactory(19, format);
        BufferedMediaFactory wrappedStreamFactory = new BufferedMediaFactory(20, streamFactory);
        DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy(0);
        // BufferedDataSource reads from the buffer whatever the uri is, so the uri only names the
        // stream and carries the format suffix.
        MediaItem mediaItem = MediaItem.fromUri("beam://live/stream." + format);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                (ProgressiveMediaExtractor.Factory) wrappedStreamFactory).setLoadErrorHandlingPolicy(loadErrorPolicy)
                .createMediaSource(mediaItem);
        try {
            this.player.setMediaSource(mediaSource);
            this.player.prepare();
            if (debug) {
                handler.postDelayed(this.sampleLogger, 1000L);
            }
        } catch (RuntimeException exception) {
            // close releases the player and cancels the tasks before the exception propagates, so
            // a failed construction leaves no player running.
            close();
            throw exception;
        }
    }

    /**
     * A failed delete is only logged, so cleanup goes on with the remaining files.
     */
    public static void deleteBufferFile(File file) {
        if (file.delete()) {
            return;
        }
        Log.w("FendeTix", "Could not remove a playback buffer file");
    }

    @Override
    public final void close() {
        // Set first, so callbacks and tasks that arrive during teardown already see the session as
        // closed.
        this.closed = true;
        PlaybackBuffer playbackBuffer = this.buffer;
        synchronized (playbackBuffer) {
            // Together with notifyAll below, this wakes a reader blocked in read(), which then
            // returns -1.
            playbackBuffer.closed = true;
            FileChannel writeChannel = playbackBuffer.writeChannel;
            if (writeChannel != null) {
                try {
                    writeChannel.close();
                } catch (IOException e) {
                    Log.w("FendeTix", "Could not close a playback buffer file", e);
                }
            }
            FileChannel readChannel = playbackBuffer.readChannel;
            if (readChannel != null) {
                try {
                    readChannel.close();
                } catch (IOException e) {
                    Log.w("FendeTix", "Could not close a playback buffer file", e);
                }
            }
            // Every remaining file is deleted, including files not yet read.
            Iterator<File> it = playbackBuffer.files.iterator();
            while (it.hasNext()) {
                deleteBufferFile(it.next());
            }
            playbackBuffer.files.clear();
            playbackBuffer.notifyAll();
        }
        // Pending stall and sample tasks are dropped before the player is released.
        this.handler.removeCallbacks(this.stallCheck);
        this.handler.removeCallbacks(this.sampleLogger);
        this.player.release();
    }

    /**
     * Takes the larger of the player's own buffered duration and the gap between the newest
     * received timestamp and the playback position. With 1200 ms buffered, newest timestamp 9000
     * and position 4500, the result is 4500.
     */
    public final long getBufferedAheadMs() {
        return Math.max(this.player.getTotalBufferedDuration(), this.lastTimestampMs - this.player.getCurrentPosition());
    }

    /**
     * Called for each data-channel message. Binary data goes to the buffer, and any other message
     * must be a decimal timestamp of at most 24 bytes or an IOException is thrown.
     */
    public final void handleMessage(DataChannel.Buffer buffer) throws IOException {
        if (buffer.binary) {
            PlaybackBuffer playbackBuffer = this.buffer;
            ByteBuffer byteBuffer = buffer.data;
            synchronized (playbackBuffer) {
                if (!playbackBuffer.closed) {
                    // A message that crosses the 8 MiB boundary is split across files. With
                    // writeOffset 8388000, a 1000-byte message writes 608 bytes, rolls over, then
                    // writes 392 bytes into a new file.
                    while (byteBuffer.hasRemaining()) {
                        if (playbackBuffer.writeChannel == null) {
                            // New files join the tail of files, and the reader always consumes the
                            // head, so bytes are read in arrival order.
                            File file = File.createTempFile("browser-share-playback-", ".tmp", playbackBuffer.directory);
                            playbackBuffer.files.addLast(file);
                            // The file already exists from createTempFile, so opening it for WRITE
                            // is enough.
                            playbackBuffer.writeChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
                            playbackBuffer.writeOffset = 0;
                        }
                        // Write at most up to the 8 MiB end of the current buffer file.
                        int limit = byteBuffer.limit();
                        ((Buffer) byteBuffer).limit(byteBuffer.position() + Math.min(byteBuffer.remaining(), 8388608 - playbackBuffer.writeOffset));
                        // A single channel write may write fewer bytes than remain, so writing
                        // repeats until the limited range is used up.
                        while (byteBuffer.hasRemaining()) {
                            int written = playbackBuffer.writeChannel.write(byteBuffer);
                            playbackBuffer.writeOffset += written;
                            playbackBuffer.available += written;
                        }
                        ((Buffer) byteBuffer).limit(limit);
                        if (playbackBuffer.writeOffset == 8388608) {
                            playbackBuffer.writeChannel.close();
                            playbackBuffer.writeChannel = null;
                        }
                    }
                    // Wakes a reader waiting in BufferedDataSource.read, once per message.
                    playbackBuffer.notifyAll();
                }
            }
        } else {
            // A text message over 24 bytes is rejected before decoding, and text that is not a
            // long fails in parseLong.
            if (buffer.data.remaining() > 24) {
                throw new IOException("Invalid playback timestamp.");
            }
            try {
                // max keeps lastTimestampMs from going back when an older timestamp arrives late.
                this.lastTimestampMs = Math.max(this.lastTimestampMs, Long.parseLong(StandardCharsets.US_ASCII.decode(buffer.data).toString()));
            } catch (NumberFormatException e) {
                throw new IOException("Invalid playback timestamp.", e);
            }
        }
        // Every message, even binary data dropped after close, counts as data for the 45 s silence
        // check.
        this.lastDataMs = SystemClock.elapsedRealtime();
    }
}
