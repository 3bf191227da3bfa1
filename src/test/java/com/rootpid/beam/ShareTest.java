package com.rootpid.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.fendetix.PlaybackFileFilter;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3, 4 and 6: live and buffered shares from /offer to playback and back to a free TV. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ReceiverTestBase {
    /** The share has ended with the message, and the TV is free with a new code on screen. */
    private void assertEnded(String message, String oldCode) throws Exception {
        // The message is the first status line; the idle code lines that follow it are checked by
        // showsCurrentCode.
        await(message, () -> status().startsWith(message + "\n"));
        assertNull(activity.shareSession);
        assertNotEquals(oldCode, code());
        assertTrue(showsCurrentCode());
        assertEquals(View.GONE, activity.stopButton.getVisibility());
    }

    @Test
    public void liveShareShowsTheBrowsersVideo() throws Exception {
        start();
        BrowserPeer browser = share(live(), new BrowserPeer(true, false));
        // A new 64x48 frame is pushed on every poll until the TV reports playing.
        await("playing", () -> {
            browser.frame(64, 48, 90);
            return browser.messages.contains("playing");
        });
        assertEquals(View.GONE, activity.statusView.getVisibility());
        ViewGroup.LayoutParams size = activity.videoRenderer.getLayoutParams();
        // The renderer box is taller than wide, with height about width * 64 / 48 to within 2 px:
        // a width of 300 needs a height near 400.
        assertTrue(size.width < size.height);
        assertEquals(size.width * 64.0 / 48, size.height, 2);
    }

    @Test
    public void bufferedSharePlaysFromTheBufferFiles() throws Exception {
        addDecoders();
        start();
        BrowserPeer browser = share(buffered(), new BrowserPeer(false, false));
        await("ready", () -> browser.messages.contains("ready"));
        assertTrue(browser.messages.contains("buffering"));
        // "buffering" arrives before "ready", and the status names the offer's bufferSeconds.
        assertEquals("Buffering 1 seconds\u2026", status());
        sendMedia(browser);
        await("playing", () -> browser.messages.contains("playing"));
        assertEquals(View.GONE, activity.statusView.getVisibility());
        // Playback files exist in the cache while playing, and all of them are gone after the
        // stop.
        assertTrue(activity.getCacheDir().list(new PlaybackFileFilter()).length > 0);
        String oldCode = code();
        http.post("/stop", new JSONObject().put("code", oldCode).put("id", id));
        assertEquals(200, http.status);
        assertEnded("Sharing stopped.", oldCode);
        assertEquals(0, activity.getCacheDir().list(new PlaybackFileFilter()).length);
    }

    @Test
    public void sharesEnd() throws Exception {
        start();
        share(live(), new BrowserPeer(true, false));
        await("the share", () -> activity.shareSession != null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(View.VISIBLE, activity.stopButton.getVisibility());
        // Only looper time passes here, with no sleep: 6 s of it hide the stop button again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, activity.stopButton.getVisibility());
        String oldCode = code();
        activity.stopButton.performClick();
        assertEnded("Sharing stopped.", oldCode);

        oldCode = code();
        share(live(), new BrowserPeer(true, false));
        await("the share", () -> activity.shareSession != null);
        // No frame is ever sent, and after 26 s of looper time the share must have ended with the
        // stream message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEnded("The browser did not start the stream. Try sharing again.", oldCode);

        oldCode = code();
        BrowserPeer closing = share(live(), new BrowserPeer(true, false));
        // Waits until the answer is applied, so that closing the browser side reaches a connected
        // session.
        await("connected", () -> activity.shareSession != null && activity.shareSession.answerApplied);
        closing.connection.close();
        assertEnded("The browser disconnected.", oldCode);

        oldCode = code();
        BrowserPeer leaving = share(buffered(), new BrowserPeer(false, false));
        await("ready", () -> leaving.messages.contains("ready"));
        leaving.channel.close();
        assertEnded("Sharing ended.", oldCode);

        oldCode = code();
        BrowserPeer wrong = share(buffered(), new BrowserPeer(false, false));
        await("ready", () -> wrong.messages.contains("ready"));
        // A lone text message with no media chunk before it ends the buffered share with the
        // storage error.
        wrong.send("soon");
        assertEnded("The TV could not store the buffered video.", oldCode);
    }
}
