package app.fendetix;

import android.util.Log;

import l.D_2;

/**
 * Mode 0 fails the session when playback has not started in time. Other modes log the position
 * every second for debug stats.
 */
public final class SessionTimeoutTask implements Runnable {
    public final int mode;
    public final DirectPlaybackSession owner;

    public SessionTimeoutTask(DirectPlaybackSession directPlaybackSession, int i) {
        this.mode = i;
        this.owner = directPlaybackSession;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.fail("error", "The site did not start playback on the TV.");
                return;
            default:
                DirectPlaybackSession directPlaybackSession = this.owner;
                D_2 player = directPlaybackSession.player;
                player.E();
                boolean z = false;
                if (player.c0.e_3 == 3 && player.m()) {
                    player.E();
                    if (player.c0.n == 0) {
                        z = true;
                    }
                }
                if (z) {
                    Log.i("FendeTix", "Direct positionMs=" + player.i());
                }
                // Reposts itself every time, and only close() removes it.
                directPlaybackSession.handler.postDelayed(directPlaybackSession.statsTask, 1000);
                return;
        }
    }
}
