/*
 * Player listener for direct URL playback that maps ExoPlayer events to the ShareController state
 * for sessionId. Errors and the end of media go through DirectPlaybackSession.fail, and buffering
 * reports "loading". Once playback starts, the listener cancels the session's start timeout,
 * reports "playing" and hides the overlay. Events after the session closes are ignored; for
 * errors, fail itself does that check.
 */
package app.fendetix;

import android.os.Handler;

import com.rootpid.beam.ReceiverActivity;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

public final class DirectPlaybackListener implements Player.Listener {
    public final ReceiverActivity activity;
    public final Handler handler;
    public final String sessionId;
    public final DirectPlaybackSession session;
    public final ShareController sink;

    public DirectPlaybackListener(DirectPlaybackSession directPlaybackSession, Handler handler, ShareController shareController, String sessionId, ReceiverActivity receiverActivity) {
        this.session = directPlaybackSession;
        this.handler = handler;
        this.sink = shareController;
        this.sessionId = sessionId;
        this.activity = receiverActivity;
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        // fail returns at once if the session is closed, so no check is needed here.
        this.session.fail("error", "The TV could not play this source directly. Try Live or Buffered.");
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        DirectPlaybackSession directPlaybackSession = this.session;
        if (directPlaybackSession.closed) {
            return;
        }
        // Buffering reports loading, and the end of the media ends the session with "ended".
        if (state == Player.STATE_BUFFERING) {
            this.sink.setShareState(this.sessionId, "loading", null);
        }
        if (state == Player.STATE_ENDED) {
            directPlaybackSession.fail("ended", "Playback ended.");
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        DirectPlaybackSession directPlaybackSession = this.session;
        if (directPlaybackSession.closed || !isPlaying) {
            return;
        }
        // Cancelling timeoutTask stops the 25 s limit set in load from failing a session that did
        // start.
        this.handler.removeCallbacks(directPlaybackSession.timeoutTask);
        this.sink.setShareState(this.sessionId, "playing", null);
        this.activity.hideOverlay();
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        if (this.session.closed) {
            return;
        }
        // The width is scaled by the pixel aspect ratio, as in the buffered listener, so the
        // activity gets display proportions.
        this.activity.setVideoSize(Math.round(videoSize.width * videoSize.pixelWidthHeightRatio), videoSize.height);
    }
}
