package support;

import app.fendetix.ShareSession;

/**
 * Lets buffered playback end the share session that owns it.
 */
public final class PlaybackListener {
    public final ShareSession f;

    public PlaybackListener(ShareSession shareSession) {
        this.f = shareSession;
    }

    public final void J(String message) {
        this.f.showError(message);
    }
}
