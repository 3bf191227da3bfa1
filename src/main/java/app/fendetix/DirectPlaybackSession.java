package app.fendetix;

import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;

import com.rootpid.beam.ReceiverActivity;

import e.z_2;

import java.util.ArrayList;

import l.D_2;

import r0.G_2;
import r0.Y_2;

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
    public final D_2 player;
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
        Z.f_2 bandwidthMeter = new Z.f_2();
        l.p_2 playerBuilder = new l.p_2(surfaceView.getContext());
        x.q_2 defaultTrackSelector = new x.q_2(bandwidthMeter, new F.m_2());
        h.a_2.h(!playerBuilder.t);
        playerBuilder.d = new l.o_2(0, defaultTrackSelector);
        h.a_2.h(!playerBuilder.t);
        playerBuilder.t = true;
        D_2 player = new D_2(playerBuilder);
        this.player = player;
        e.d_2 clock = e.d_2.b;
        player.x();
        player.A(surfaceView);
        if (z) {
            DirectRenderListener directRenderListener = new DirectRenderListener();
            m.g_2 analytics = player.s;
            analytics.f.a(directRenderListener);
        }
        player.m.a(new DirectPlaybackListener(this, handler, shareController, str, receiverActivity));
    }

    @Override
    public final void close() {
        this.closed = true;
        Handler handler = this.handler;
        handler.removeCallbacks(this.timeoutTask);
        handler.removeCallbacks(this.statsTask);
        this.player.u();
    }

    /**
     * Sends the answer, then stops the activity with the same message. It is ignored after close.
     */
    public final void fail(String str, String str2) {
        if (this.closed) {
            return;
        }
        this.sink.setAnswer(this.sessionId, str, str2);
        this.activity.stopAndNotify(str2);
    }

    /**
     * str2 must not be null. Only "hls" and "dash" set a MIME type, and a null str gives a null
     * uri.
     */
    public final void load(String str, String str2, long j) {
        D.f_2 mediaItemBuilder = new D.f_2();
        mediaItemBuilder.b = str == null ? null : Uri.parse(str);
        if (str2.equals("hls")) {
            mediaItemBuilder.c = "application/x-mpegURL";
        }
        if (str2.equals("dash")) {
            mediaItemBuilder.c = "application/dash+xml";
        }
        D_2 player = this.player;
        // A positive j starts the item at that position. Otherwise the player's default start is
        // used.
        if (j > 0) {
            z_2 mediaItem = mediaItemBuilder.a();
            Y_2 mediaItems = G_2.o(mediaItem);
            player.E();
            ArrayList mediaSources = player.d(mediaItems);
            player.E();
            player.y(mediaSources, 0, j, false);
        } else {
            z_2 mediaItem2 = mediaItemBuilder.a();
            Y_2 mediaItems2 = G_2.o(mediaItem2);
            player.E();
            ArrayList mediaSources2 = player.d(mediaItems2);
            player.E();
            player.y(mediaSources2, -1, -9223372036854775807L, true);
        }
        Handler handler = this.handler;
        // If playing is not reported within 25 s, timeoutTask fails the session.
        handler.postDelayed(this.timeoutTask, 25000);
        if (this.debug) {
            handler.postDelayed(this.statsTask, 1000);
        }
        player.t();
        player.E();
        player.B(1, true);
    }
}
