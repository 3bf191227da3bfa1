/*
 * Plays media URLs straight on the TV through /direct: each case posts a source from a local
 * MediaSite, polls /direct-status as the browser would, and checks that the TV goes back to idle.
 * serveMedia builds the https site and registers the host decoders before start(), so they are
 * already in the codec list when the activity runs. JUnit runs stopSite before the base class's
 * @After, so the site stops first and the activity after it.
 */
package com.rootpid.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: a media URL played directly, from POST /direct to its end and a free TV. */
@RunWith(RobolectricTestRunner.class)
public class DirectShareTest extends ReceiverTestBase {
    private MediaSite site;

    @Before
    public void serveMedia() throws Exception {
        site = new MediaSite();
        addDecoders();
        start();
    }

    @After
    public void stopSite() {
        site.server.stop(0);
    }

    /**
     * A TV counts as free once its media receiver is gone and it shows a code other than the
     * share's. /direct-status with that new code and the last share's id must then answer 409.
     */
    private void assertFree(String oldCode) throws Exception {
        await("a free TV with a new code", () -> activity.mediaReceiver == null && !oldCode.equals(code())
                && showsCurrentCode());
        directStatus(code());
        assertEquals(409, http.status);
    }

    @Test
    public void progressiveSourcePlaysToItsEnd() throws Exception {
        direct(site, "/clip.mp4", "progressive", 0);
        assertEquals(200, http.status);
        // No looper time has passed since the 200, so the first status is still loading.
        assertEquals("loading", directStatus(code()).getString("state"));
        awaitState("playing");
        assertEquals(View.GONE, activity.statusView.getVisibility());
        // The code is read before the end because a freed TV takes a new one. awaitState keeps
        // polling with the code it read when it started.
        String oldCode = code();
        assertEquals("Playback ended.", awaitState("ended").getString("message"));
        assertFree(oldCode);
    }

    @Test
    public void directBranches() throws Exception {
        // Position 1 starts the HLS clip one second in, so once it is playing the player is at
        // 1000 ms or later.
        direct(site, "/hls/clip.m3u8", "hls", 1);
        awaitState("playing");
        assertTrue(activity.mediaReceiver.player.getCurrentPosition() >= 1000);
        String oldCode = code();
        activity.stopButton.performClick();
        assertNull(activity.mediaReceiver);
        assertEquals("Sharing stopped.", awaitState("ended").getString("message"));
        assertFree(oldCode);

        direct(site, "/dash/clip.mpd", "dash", 0);
        awaitState("playing");
        oldCode = code();
        http.post("/stop", new JSONObject().put("code", oldCode).put("id", id));
        assertEquals(200, http.status);
        http.post("/ready", new JSONObject().put("code", oldCode));
        assertEquals(403, http.status);
        await("a free TV", () -> activity.mediaReceiver == null);
        assertNotEquals(oldCode, code());

        // MediaSite has no such resource and answers 404, so the share ends in the error state.
        direct(site, "/missing.mp4", "progressive", 0);
        oldCode = code();
        assertEquals("The TV could not play this source directly. Try Live or Buffered.",
                awaitState("error").getString("message"));
        assertFree(oldCode);
    }
}
