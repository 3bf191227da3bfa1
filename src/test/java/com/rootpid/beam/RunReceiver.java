/*
 * Keeps one receiver running for manual use. It alternates advancing the main looper 10 ms with a
 * real 10 ms sleep, so posted work runs as wall time passes. A status is printed on one line only
 * when it differs from the last one printed, and the activity is finished at the end.
 */
package com.rootpid.beam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The receiver's start: runs ReceiverActivity for receiver.seconds (default 600) and prints its
 * status whenever it changes. Surefire runs it only when asked: mvn -B test -Dtest=RunReceiver
 */
@RunWith(RobolectricTestRunner.class)
public class RunReceiver {
    @Test
    public void run() throws InterruptedException {
        ReceiverActivity activity = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
        // Long.getLong reads a system property, so -Dreceiver.seconds=60 gives 60000 ms.
        long end = System.currentTimeMillis() + Long.getLong("receiver.seconds", 600) * 1000;
        // Starting from null makes the first status always print.
        String shown = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String status = activity.statusView.getText().toString();
            if (!status.equals(shown)) {
                shown = status;
                System.out.println("Receiver: " + status.replace('\n', ' '));
            }
            Thread.sleep(10);
        }
        activity.finish();
    }
}
