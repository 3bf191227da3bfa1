package com.rootpid.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the receiver starts, and its pairing API answers over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverActivityTest {
    private final Http http = new Http();
    private ActivityController<ReceiverActivity> controller;

    private ReceiverActivity start() {
        controller = Robolectric.buildActivity(ReceiverActivity.class).setup();
        return controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private static String status(ReceiverActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity.statusView.getText().toString();
    }

    @Test
    public void startClearsLeftoversAndShowsTheCode() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File leftover = new File(cache, "browser-share-playback-1.tmp");
        File other = new File(cache, "notes.tmp");
        assertTrue(leftover.createNewFile() && other.createNewFile());
        ReceiverActivity activity = start();
        assertFalse(leftover.exists());
        assertTrue(other.exists());
        assertTrue(status(activity).contains(activity.session.controller.pairingCode));
        JSONObject hello = http.post("/hello", "");
        assertEquals(200, http.status);
        assertEquals("beam", hello.getString("app"));
    }

    @Test
    public void pairingAnswers() throws Exception {
        ReceiverActivity activity = start();
        String code = activity.session.controller.pairingCode;
        JSONObject ready = http.post("/ready?v=1", new JSONObject().put("code", code));
        assertEquals(200, http.status);
        assertEquals(4, ready.getInt("protocol"));
        assertTrue(ready.getBoolean("buffered"));
        http.post("/stats", new JSONObject().put("code", code));
        assertEquals(404, http.status);
        http.post("/ready", "{\"code\":");
        assertEquals(400, http.status);
        http.post("/direct", new JSONObject().put("code", code).put("id", "x").put("url", "http://a/b"));
        assertEquals(400, http.status);
        String wrong = code.equals("0000") ? "0001" : "0000";
        for (int i = 0; i < 5; i++) {
            http.post("/ready", new JSONObject().put("code", wrong));
            assertEquals(403, http.status);
        }
        JSONObject locked = http.post("/ready", new JSONObject().put("code", code));
        assertEquals(429, http.status);
        assertTrue(locked.getString("error").contains("new code"));
        String newCode = activity.session.controller.pairingCode;
        assertNotEquals(code, newCode);
        assertTrue(status(activity).contains(newCode));
    }
}
