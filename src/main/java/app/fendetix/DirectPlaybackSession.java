package app.fendetix;

import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;

import com.rootpid.beam.ReceiverActivity;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;

/**
 * Plays a source directly in the player. Start timeout and debug stats run on the handler until
 * close.
 */
public final class DirectPlaybackSession implements AutoCloseable {
    public final ReceiverActivity activity;
    public final boolean debug;
    public final Handler handler;
    public final String sessionId;
    public final ShareController sink;
    public final ExoPlayer player;
    public boolean closed;
    public final SessionTimeoutTask timeoutTask = new SessionTimeoutTask(this, 0);
    public final SessionTimeoutTask statsTask = new SessionTimeoutTask(this, 1);

    public DirectPlaybackSession(SurfaceView surfaceView, Handler handler, ShareController shareController, ReceiverActivity receiverActivity, String str) {
        this.sessionId = str;
        this.handler = handler;
        this.sink = shareController;
        this.activity = receiverActivity;
        // Debug logging only for debuggable builds.
        boolean z = (surfaceView.getContext().getApplicationInfo().flags & 2) != 0;
        this.debug = z;
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
                new DefaultHttpDataSource.Factory(), new DefaultExtractorsFactory());
        ExoPlayer player = new ExoPlayer.Builder(surfaceView.getContext()).setMediaSourceFactory(mediaSourceFactory).build();
        this.player = player;
        player.setVideoSurfaceView(surfaceView);
        if (z) {
            DirectRenderListener directRenderListener = new DirectRenderListener();
            player.addAnalyticsListener(directRenderListener);
        }
        player.addListener(new DirectPlaybackListener(this, handler, shareController, str, receiverActivity));
    }

    @Override
    public final void close() {
        this.closed = true;
        Handler handler = this.handler;
        handler.removeCallbacks(this.timeoutTask);
        handler.removeCallbacks(this.statsTask);
        this.player.release();
    }

    /**
     * Sends the answer, then stops the activity with the same message. It is ignored after close.
     */
    public final void fail(String str, String str2) {
        if (this.closed) {
            return;
        }
        this.sink.setShareState(this.sessionId, str, str2);
        this.activity.stopAndNotify(str2);
    }

    /**
     * str2 must not be null. Only "hls" and "dash" set a MIME type, and a null str gives a null
     * uri.
     */
    public final void load(String str, String str2, long j) {
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(str == null ? null : Uri.parse(str));
        if (str2.equals("hls")) {
            mediaItemBuilder.setMimeType("application/x-mpegURL");
        }
        if (str2.equals("dash")) {
            mediaItemBuilder.setMimeType("application/dash+xml");
        }
        ExoPlayer player = this.player;
        // A positive j starts the item at that position. Otherwise the player's default start is
        // used.
        if (j > 0) {
            MediaItem mediaItem = mediaItemBuilder.build();
            player.setMediaItem(mediaItem, j);
        } else {
            MediaItem mediaItem2 = mediaItemBuilder.build();
            player.setMediaItem(mediaItem2);
        }
        Handler handler = this.handler;
        // If playing is not reported within 25 s, timeoutTask fails the session.
        handler.postDelayed(this.timeoutTask, 25000);
        if (this.debug) {
            handler.postDelayed(this.statsTask, 1000);
        }
        player.prepare();
        player.setPlayWhenReady(true);
    }
}
