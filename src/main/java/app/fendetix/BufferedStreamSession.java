package app.fendetix;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import e.C_2;
import e.z_2;

import h.B_2;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import l.D_2;

import org.webrtc.DataChannel;

import r0.E_2;
import r0.G_2;
import r0.Y_2;

import x.X_2;

/**
 * Plays a live stream from a data channel. Binary messages are spooled to 8 MiB cache files, and
 * text messages carry the sender's latest timestamp.
 */
public final class BufferedStreamSession implements AutoCloseable {
    public long aheadMs;
    public final double bufferTargetSeconds;
    public final PlaybackBuffer buffer;
    public boolean closed;
    public final Handler handler;
    /**
     * Refreshed on every message. The watchdog fails the session once it is 45 s old.
     */
    public volatile long lastDataMs = SystemClock.elapsedRealtime();
    public volatile long lastTimestampMs;
    public final B.d_2 listener;
    public final D_2 player;
    public boolean stalled;
    public final BufferWatchdogTask stallCheck = new BufferWatchdogTask(this, 0);
    public final BufferWatchdogTask sampleLogger = new BufferWatchdogTask(this, 1);

    public BufferedStreamSession(SurfaceView surfaceView, Handler handler, B.d_2 playbackListener, double bufferTargetSeconds, String streamId, boolean debug) {
        this.handler = handler;
        this.listener = playbackListener;
        Context context = surfaceView.getContext();
        this.bufferTargetSeconds = bufferTargetSeconds;
        File cacheDir = context.getCacheDir();
        this.buffer = new PlaybackBuffer(cacheDir);
        // These checked numbers mirror the load control arguments below (1000, 4000, 0, 0), so
        // change both together.
        l.j_2.a(0, 0, "bufferForPlaybackMs", "0");
        l.j_2.a(0, 0, "bufferForPlaybackAfterRebufferMs", "0");
        l.j_2.a(1000, 0, "minBufferMs", "bufferForPlaybackMs");
        l.j_2.a(1000, 0, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        l.j_2.a(4000, 1000, "maxBufferMs", "minBufferMs");
        B.f_2 allocator = new B.f_2();
        // Playback may start with nothing buffered. The stall watchdog applies bufferTargetSeconds
        // instead.
        l.j_2 loadControl = new l.j_2(allocator, 1000, 4000, 0, 0, true);
        l.p_2 playerBuilder = new l.p_2(context);
        h.a_2.h(!playerBuilder.t);
        playerBuilder.f = new l.o_2(1, loadControl);
        h.a_2.h(!playerBuilder.t);
        playerBuilder.t = true;
        this.player = new D_2(playerBuilder);
        e.d_2 clock = e.d_2.b;
        this.player.x();
        this.player.A(surfaceView);
        BufferedPlaybackListener bufferedPlaybackListener = new BufferedPlaybackListener(this, playbackListener, bufferTargetSeconds, handler);
        this.player.m.a(bufferedPlaybackListener);
        if (debug) {
            NativeAudioListener nativeAudioListener = new NativeAudioListener();
            m.g_2 analytics = this.player.s;
            analytics.f.a(nativeAudioListener);
        }
        A.f_2 dataSourceFactory = new A.f_2(18, this.buffer);
        A.f_2 streamFactory = new A.f_2(19, streamId);
        A.f_2 wrappedStreamFactory = new A.f_2(20, streamFactory);
        B.i_2 loadErrorPolicy = new B.i_2(0);
        String uriString = d.a_2.b("beam://live/stream.", streamId);
        F.t_2 configBuilder = new F.t_2();
        E_2 listConstant = G_2.g;
        Y_2 emptyList = Y_2.j;
        List streamKeys = Collections.emptyList();
        Y_2 extraEntries = Y_2.j;
        e.u_2 liveBuilder = new e.u_2();
        e.x_2 requestMetadata = e.x_2.a;
        Uri uri;
        if (uriString == null) {
            uri = null;
        } else {
            uri = Uri.parse(uriString);
        }
        e.w_2 localConfiguration = null;
        if (uri != null) {
            localConfiguration = new e.w_2(uri, null, null, streamKeys, extraEntries, -9223372036854775807L);
        }
        z_2 mediaItem = new z_2("", new e.t_2(configBuilder), localConfiguration, new e.v_2(liveBuilder), C_2.B, requestMetadata);
        q.g_2 drm = q.i_2.a;
        X_2 mediaSource = new X_2(mediaItem, dataSourceFactory, wrappedStreamFactory, drm, loadErrorPolicy, 1048576, null);
        try {
            this.player.E();
            List mediaSources = Collections.singletonList(mediaSource);
            this.player.E();
            this.player.E();
            this.player.y(mediaSources, -1, -9223372036854775807L, true);
            this.player.t();
            if (debug) {
                // Debug sampling starts 1 s after the media is set and prepared.
                handler.postDelayed(this.sampleLogger, 1000L);
            }
        } catch (RuntimeException exception) {
            close();
            throw exception;
        }
    }

    /**
     * A failed delete is only logged, and callers carry on.
     */
    public static void deleteBufferFile(File file) {
        if (file.delete()) {
            return;
        }
        Log.w("FendeTix", "Could not remove a playback buffer file");
    }

    @Override
    public final void close() {
        // Set before taking the buffer lock, so listeners and tasks stop reacting at once.
        this.closed = true;
        PlaybackBuffer playbackBuffer = this.buffer;
        synchronized (playbackBuffer) {
            // Together with notifyAll below, this wakes a reader blocked in u(), which then
            // returns -1.
            playbackBuffer.closed = true;
            FileChannel fileChannel = playbackBuffer.writeChannel;
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    Log.w("FendeTix", "Could not close a playback buffer file", e);
                }
            }
            FileChannel fileChannel2 = playbackBuffer.readChannel;
            if (fileChannel2 != null) {
                try {
                    fileChannel2.close();
                } catch (IOException e2) {
                    Log.w("FendeTix", "Could not close a playback buffer file", e2);
                }
            }
            // Deletes every remaining file, including ones still being read or written.
            Iterator it = playbackBuffer.files.iterator();
            while (it.hasNext()) {
                deleteBufferFile((File) it.next());
            }
            playbackBuffer.files.clear();
            playbackBuffer.notifyAll();
        }
        Handler handler = this.handler;
        // Pending stall and sample tasks are dropped before player.u().
        handler.removeCallbacks(this.stallCheck);
        handler.removeCallbacks(this.sampleLogger);
        this.player.u();
    }

    public final long getBufferedAheadMs() {
        D_2 player = this.player;
        player.E();
        // The lead is the larger of the player's own figure and the timestamp gap, e.g. last
        // timestamp 12000 ms at position 9500 ms gives 2500 ms.
        return Math.max(B_2.X(player.c0.r), this.lastTimestampMs - this.player.i());
    }

    public final void handleMessage(DataChannel.Buffer buffer) throws IOException {
        // Binary messages carry stream bytes, and text messages carry a timestamp.
        if (buffer.binary) {
            PlaybackBuffer playbackBuffer2 = this.buffer;
            ByteBuffer byteBuffer = buffer.data;
            synchronized (playbackBuffer2) {
                if (!playbackBuffer2.closed) {
                    // Splits one message across files so none exceeds 8 MiB. A new file starts
                    // whenever no write channel is open.
                    while (byteBuffer.hasRemaining()) {
                        if (playbackBuffer2.writeChannel == null) {
                            // The prefix and suffix must stay in step with PlaybackFileFilter.
                            File createTempFile = File.createTempFile("browser-share-playback-", ".tmp", playbackBuffer2.directory);
                            playbackBuffer2.files.addLast(createTempFile);
                            playbackBuffer2.writeChannel = FileChannel.open(createTempFile.toPath(), StandardOpenOption.WRITE);
                            playbackBuffer2.writeOffset = 0;
                        }
                        // Write at most up to the 8 MiB end of the current buffer file.
                        int limit = byteBuffer.limit();
                        ((Buffer) byteBuffer).limit(byteBuffer.position() + Math.min(byteBuffer.remaining(), 8388608 - playbackBuffer2.writeOffset));
                        while (byteBuffer.hasRemaining()) {
                            int write = playbackBuffer2.writeChannel.write(byteBuffer);
                            playbackBuffer2.writeOffset += write;
                            playbackBuffer2.available += write;
                        }
                        ((Buffer) byteBuffer).limit(limit);
                        // A full file is closed for writing but stays queued until the reader
                        // consumes it.
                        if (playbackBuffer2.writeOffset == 8388608) {
                            playbackBuffer2.writeChannel.close();
                            playbackBuffer2.writeChannel = null;
                        }
                    }
                    // Wakes the reader once per message, even when the message spanned several
                    // files.
                    playbackBuffer2.notifyAll();
                }
            }
        } else {
            // Text longer than 24 bytes is rejected before decoding.
            if (buffer.data.remaining() > 24) {
                throw new IOException("Invalid playback timestamp.");
            }
            try {
                Charset charset = StandardCharsets.US_ASCII;
                // Keeps the maximum, so an older or repeated timestamp never moves it back.
                this.lastTimestampMs = Math.max(this.lastTimestampMs, Long.parseLong(charset.decode(buffer.data).toString()));
            } catch (NumberFormatException e) {
                throw new IOException("Invalid playback timestamp.", e);
            }
        }
        // Any accepted message refreshes the stall timeout, even when the buffer is already
        // closed. Rejected ones throw first.
        this.lastDataMs = SystemClock.elapsedRealtime();
    }
}
