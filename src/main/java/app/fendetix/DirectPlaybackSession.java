/*
 * Plays a media URL directly in ExoPlayer over HTTP and reports progress to a ShareController. The
 * constructor builds the player and attaches DirectPlaybackListener. load sets the item, arms a 25
 * s start timeout through SessionTimeoutTask and starts playback, and the listener cancels that
 * timeout once playing begins. fail reports the state and stops the activity. close marks the
 * session closed, cancels both tasks and releases the player.
 */
package app.fendetix;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;

import com.rootpid.beam.ReceiverActivity;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DirectPlaybackSession implements AutoCloseable {
    public final ReceiverActivity activity;
    public final boolean debug;
    public final Handler handler;
    public final String sessionId;
    public final ShareController sink;
    public final ExoPlayer player;
    /**
     * Set only by close; once it is true, fail and the listener stop reporting.
     */
    public boolean closed;
    /**
     * Each task is a single instance, so removeCallbacks in close and in the listener can cancel
     * it by identity.
     */
    public final SessionTimeoutTask timeoutTask = new SessionTimeoutTask(this, 0);
    public final SessionTimeoutTask statsTask = new SessionTimeoutTask(this, 1);

    public DirectPlaybackSession(SurfaceView surfaceView, Handler handler, ShareController shareController, ReceiverActivity receiverActivity, String sessionId) {
        this.sessionId = sessionId;
        this.handler = handler;
        this.sink = shareController;
        this.activity = receiverActivity;
        // Debug logging only for debuggable builds.
        this.debug = (surfaceView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
                new DefaultHttpDataSource.Factory(), new DefaultExtractorsFactory());
        ExoPlayer player = new ExoPlayer.Builder(surfaceView.getContext()).setMediaSourceFactory(mediaSourceFactory).build();
        this.player = player;
        player.setVideoSurfaceView(surfaceView);
        if (this.debug) {
            player.addAnalyticsListener(new DirectRenderListener());
        }
        player.addListener(new DirectPlaybackListener(this, handler, shareController, sessionId, receiverActivity));
    }

    @Override
    public final void close() {
        this.closed = true;
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.removeCallbacks(this.statsTask);
        this.player.release();
    }

    /**
     * Sends the final state and message to the controller for sessionId, then stops the activity.
     * It does nothing after close.
     */
    public final void fail(String state, String message) {
        if (this.closed) {
            return;
        }
        this.sink.setShareState(this.sessionId, state, message);
        this.activity.stopAndNotify(message);
    }

    /**
     * format must not be null. Only "hls" and "dash" set a MIME type, and a null url gives a null
     * uri.
     */
    public final void load(String url, String format, long startMs) {
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(url == null ? null : Uri.parse(url));
        if (format.equals("hls")) {
            mediaItemBuilder.setMimeType("application/x-mpegURL");
        }
        if (format.equals("dash")) {
            mediaItemBuilder.setMimeType("application/dash+xml");
        }
        ExoPlayer player = this.player;
        // A positive startMs starts the item at that position. Otherwise the player's default start
        // is used.
        if (startMs > 0) {
            player.setMediaItem(mediaItemBuilder.build(), startMs);
        } else {
            player.setMediaItem(mediaItemBuilder.build());
        }
        Handler handler = this.handler;
        // If playback has not started within 25000 ms, timeoutTask fails the session with an
        // error.
        handler.postDelayed(this.timeoutTask, 25000);
        if (this.debug) {
            // Stats logging runs only in debuggable builds and then re-posts itself every second
            // until close.
            handler.postDelayed(this.statsTask, 1000);
        }
        player.prepare();
        // With play-when-ready set, playback starts as soon as prepare has buffered enough.
        player.setPlayWhenReady(true);
    }
}
