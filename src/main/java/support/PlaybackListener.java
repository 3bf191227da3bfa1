/*
 * Wraps one ShareSession so that buffered playback can report an error, which ends that share
 * through showError.
 */
package support;

import app.fendetix.ShareSession;

/**
 * Lets buffered playback end the share session that owns it.
 */
public final class PlaybackListener {
    public final ShareSession session;

    public PlaybackListener(ShareSession shareSession) {
        this.session = shareSession;
    }

    public final void showError(String message) {
        this.session.showError(message);
    }
}
