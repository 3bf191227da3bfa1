/*
 * DirectPlaybackSession uses this Runnable in two roles chosen by mode. Mode 0 fails the session
 * with a start-timeout message. Any other mode logs the position while the player is playing and
 * re-posts statsTask every second.
 */
package app.fendetix;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

public final class SessionTimeoutTask implements Runnable {
    public final int mode;
    public final DirectPlaybackSession owner;

    public SessionTimeoutTask(DirectPlaybackSession directPlaybackSession, int mode) {
        this.mode = mode;
        this.owner = directPlaybackSession;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // fail does nothing once the session is closed, so a run after close has no
                // effect.
                this.owner.fail("error", "The site did not start playback on the TV.");
                return;
            default:
                DirectPlaybackSession directPlaybackSession = this.owner;
                ExoPlayer player = directPlaybackSession.player;
                if (player.isPlaying()) {
                    Log.i("FendeTix", "Direct positionMs=" + player.getCurrentPosition());
                }
                // The task re-posts even while not playing, and only close stops it by removing
                // statsTask.
                directPlaybackSession.handler.postDelayed(directPlaybackSession.statsTask, 1000);
                return;
        }
    }
}
