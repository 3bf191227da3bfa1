/*
 * Checks the receiver's start-up and its pairing endpoints with the same HTTP client the browser
 * side uses. The first case seeds the cache directory and the system device name before start().
 * The second walks /ready through success, an unknown path, broken JSON, wrong codes and the
 * lock-out that replaces the code.
 */
package com.rootpid.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the receiver starts, and its pairing API answers over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverActivityTest extends ReceiverTestBase {
    @Test
    public void startClearsLeftoversAndShowsTheCode() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // A playback leftover must be removed by start, while an unrelated .tmp file in the same
        // cache is kept.
        File leftover = new File(cache, "browser-share-playback-1.tmp");
        File other = new File(cache, "notes.tmp");
        assertTrue(leftover.createNewFile() && other.createNewFile());
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.DEVICE_NAME, "Living room TV");
        ReceiverActivity activity = start();
        assertFalse(leftover.exists());
        assertTrue(other.exists());
        assertTrue(status().contains(code()));
        JSONObject hello = http.post("/hello", "");
        assertEquals(200, http.status);
        assertEquals("beam", hello.getString("app"));
        assertEquals("Living room TV", hello.getString("name"));
    }

    @Test
    public void pairingAnswers() throws Exception {
        ReceiverActivity activity = start();
        String code = code();
        JSONObject ready = http.post("/ready?v=1", new JSONObject().put("code", code));
        assertEquals(200, http.status);
        assertEquals(4, ready.getInt("protocol"));
        assertTrue(ready.getBoolean("buffered"));
        // Unknown paths answer 404 and truncated JSON answers 400.
        http.post("/stats", new JSONObject().put("code", code));
        assertEquals(404, http.status);
        http.post("/ready", "{\"code\":");
        assertEquals(400, http.status);
        // Picks a code certain to differ from the real one.
        String wrong = code.equals("0000") ? "0001" : "0000";
        // Each of five wrong codes gets 403. After the fifth, even the right code gets 429 with an
        // error that mentions a new code, and the pairing code has already changed.
        for (int i = 0; i < 5; i++) {
            http.post("/ready", new JSONObject().put("code", wrong));
            assertEquals(403, http.status);
        }
        JSONObject locked = http.post("/ready", new JSONObject().put("code", code));
        assertEquals(429, http.status);
        assertTrue(locked.getString("error").contains("new code"));
        String newCode = code();
        assertNotEquals(code, newCode);
        // The screen text changes through the main looper, so it needs await rather than an
        // immediate check.
        await("the new code on screen", () -> status().contains(newCode));
    }
}
