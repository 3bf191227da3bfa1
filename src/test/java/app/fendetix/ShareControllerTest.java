/*
 * Drives ShareController.handleRequest directly with JSON bodies and checks the status codes. Time
 * is advanced by idling Robolectric's main looper, which runs the controller's delayed tasks such
 * as lockout and expiry. Each test gets a fresh controller, and paired requests always carry its
 * current code.
 */
package app.fendetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.JsonResponse;

/** The pairing rules that every share rests on: lockout, validation, one share at a time, expiry. */
@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {
    private static final String ID = "0123456789abcdef-0123456789abcdef-01";
    private final ShareController controller = new ShareController(1920, 1080, "0.0.0.0", "TV");

    private int status(String path, JSONObject json) {
        return controller.handleRequest(path, json).status;
    }

    private JSONObject paired(String id) throws Exception {
        return new JSONObject().put("code", controller.pairingCode).put("id", id);
    }

    private JSONObject offer(String id) throws Exception {
        return paired(id).put("sdp", "v=0\r\n").put("mode", "live");
    }

    /**
     * Moves the main looper's clock forward and runs every delayed task that falls due in that
     * span.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Every wrong code must get 403 until the lockout starts.
     */
    private void guessWrong(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            assertEquals(403, status("/ready", new JSONObject().put("code", "x")));
        }
    }

    @Test
    public void lockoutDoublesAndACorrectCodeResetsIt() throws Exception {
        // In each round, five wrong codes trigger a lockout whose message names its length, then
        // that time passes. The second lockout doubles to 60 s. The correct /ready after it resets
        // the count, so the third round is back to 30 s.
        for (int seconds : new int[] {30, 60, 30}) {
            guessWrong(5);
            JsonResponse locked = controller.handleRequest("/ready", paired(ID));
            assertEquals(429, locked.status);
            assertTrue(locked.body.getString("error"), locked.body.getString("error").contains(" " + seconds + " seconds"));
            wait(seconds);
            if (seconds == 60) {
                assertEquals(200, status("/ready", paired(ID)));
            }
        }
        // Once the last lockout has expired, an offer claims the controller for ID.
        wait(30);
        assertEquals(200, status("/offer", offer(ID)));
        String code = controller.pairingCode;
        // While a share owns the controller, six wrong codes neither change the code nor drop the
        // owner.
        guessWrong(6);
        assertEquals(code, controller.pairingCode);
        assertEquals(ID, controller.ownerId);
    }

    @Test
    public void invalidRequestsAreRefused() throws Exception {
        // A second well-formed id, used to test the one-share-at-a-time rule.
        String other = ID.replace('0', 'f');
        assertEquals(400, status("/offer", offer("not-an-id")));
        assertEquals(400, status("/offer", offer(ID).put("mode", "tab")));
        assertEquals(400, status("/offer", offer(ID).put("mode", "buffered").put("bufferedVersion", 1)));
        JSONObject buffered = offer(ID).put("mode", "buffered").put("bufferedVersion", 2).put("format", "mp4");
        // The buffered object is reused, so each request changes one field from the previous one.
        assertEquals(400, status("/offer", buffered.put("bufferSeconds", "5")));
        assertEquals(400, status("/offer", buffered.put("bufferSeconds", 5).put("format", "avi")));
        JSONObject direct = paired(ID).put("format", "hls").put("position", 0);
        assertEquals(400, status("/direct", direct.put("url", "http://example.com/a.m3u8")));
        assertEquals(400, status("/direct", direct.put("url", "https://user@example.com/a.m3u8")));
        assertEquals(400, status("/direct", direct.put("url", "https://example.com/a.m3u8").put("position", -1)));
        assertEquals(400, status("/direct", direct.put("position", 0).put("format", "mkv")));
        // None of the refused requests may have claimed the controller.
        assertNull(controller.ownerId);
        assertEquals(200, status("/direct", direct.put("format", "hls")));
        // Once the direct share owns the controller, the other id gets 409 on every route.
        assertEquals(409, status("/offer", offer(other)));
        assertEquals(409, status("/ready", paired(other)));
        assertEquals(409, status("/stop", paired(other)));
    }

    @Test
    public void unansweredOfferExpiresAfter18Seconds() throws Exception {
        assertEquals(200, status("/offer", offer(ID)));
        // The owner is still held at 17 s and gone at 19 s, which brackets the 18-second expiry.
        wait(17);
        assertEquals(200, status("/hello", new JSONObject()));
        assertEquals(ID, controller.ownerId);
        wait(2);
        assertEquals(200, status("/hello", new JSONObject()));
        assertNull(controller.ownerId);
        assertNull(controller.offerSdp);
    }
}
