/*
 * Runs a live, a buffered and a direct share against the activity in turn and collects the lines
 * each one logs under the app's tag. The checks run once with the debuggable flag set and once
 * without. ReceiverTestBase supplies the activity set-up and share helpers. This class adds the
 * surface the player needs and a log reader that clears the log, so each share's entry holds only
 * its own lines.
 */
package com.rootpid.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Job 7: a debuggable build logs what each kind of share does, a release build none of it. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends ReceiverTestBase {
    /** Gives the player's view a surface, as a device does once the view is on screen. */
    private void giveSurface(Surface surface) {
        // Returns the given surface while keeping the fake holder's other behaviour.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Calls every registered callback with creation and then sizing, as a view on screen
        // would, so that a player waiting for a surface can start.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 64, 48);
        }
    }

    private static String logs() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FendeTix")) {
            text.append(item.msg).append('\n');
        }
        // Cleared after reading, so the next share starts with an empty log.
        ShadowLog.clear();
        return text.toString();
    }

    /** Runs a live, a buffered and a direct share, and returns what each logged. */
    private List<String> runShares() throws Exception {
        addDecoders();
        start();
        List<String> logs = new ArrayList<>();
        // A frame is pushed on every check, so the TV has video while the test waits for its
        // playing message.
        BrowserPeer live = share(live(), new BrowserPeer(true, true));
        await("playing", () -> {
            live.frame(64, 48, 0);
            return live.messages.contains("playing");
        });
        // Lets time pass for repeated audio stats, of which the debuggable test expects at least
        // two.
        run(2100);
        activity.stopButton.performClick();
        logs.add(logs());

        // One surface serves both the buffered and the direct player, and it is released only
        // after both have finished.
        SurfaceTexture texture = new SurfaceTexture(0);
        Surface surface = new Surface(texture);
        BrowserPeer buffered = share(buffered(), new BrowserPeer(false, false));
        // Media is sent only after the TV reports ready and has a surface.
        await("ready", () -> buffered.messages.contains("ready"));
        giveSurface(surface);
        sendMedia(buffered);
        await("playing", () -> buffered.messages.contains("playing"));
        run(1500);
        activity.stopButton.performClick();
        logs.add(logs());

        MediaSite site = new MediaSite();
        direct(site, "/clip.mp4", "progressive", 0);
        await("the player", () -> activity.mediaReceiver != null);
        giveSurface(surface);
        awaitState("playing");
        awaitState("ended");
        site.server.stop(0);
        surface.release();
        texture.release();
        logs.add(logs());
        return logs;
    }

    @Test
    public void debuggableBuildLogsEachShare() throws Exception {
        // Set before start() inside runShares, because the activity reads the flag only in
        // onCreate.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        List<String> logs = runShares();
        String live = logs.get(0);
        assertTrue(live, live.contains("Native audio output started"));
        // Splitting on the pattern yields more than two pieces only when kind=audio appears inside
        // at least two stats entries.
        assertTrue(live, live.split("Native audio stats \\{[^}]*kind=audio").length > 2);
        String buffered = logs.get(1);
        assertTrue(buffered, buffered.contains("Native audio output started"));
        assertTrue(buffered, buffered.contains("Native buffer sample "));
        String direct = logs.get(2);
        assertTrue(direct, direct.contains("Direct audio output started"));
        assertTrue(direct, direct.contains("Direct video rendered"));
        assertTrue(direct, direct.contains("Direct positionMs="));
    }

    @Test
    public void releaseBuildLogsNoDiagnostics() throws Exception {
        // Each share is checked separately, so a line from any one of them fails the test;
        // Robolectric gives each test a fresh application, so the flag is unset here.
        for (String log : runShares()) {
            assertEquals(-1, log.indexOf("Native audio"));
            assertEquals(-1, log.indexOf("Native buffer sample"));
            assertEquals(-1, log.indexOf("Direct "));
        }
    }
}
