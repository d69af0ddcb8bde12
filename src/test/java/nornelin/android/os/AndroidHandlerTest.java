/*
 * Checks AndroidHandler under Robolectric. The first two tests wrap a Handler on the main looper
 * and drive that looper by hand through its shadow, so posted work runs only when the test idles
 * it. The third builds a handler with no arguments and waits on latches instead of idling the
 * looper.
 */
package nornelin.android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidHandlerTest {

    /**
     * Records the order in which posted runnables ran. JUnit creates a new test instance for each
     * test method, so every test starts with an empty list.
     */
    private final List<String> ran = new ArrayList<>();
    private final AndroidHandler handler = new AndroidHandler(new android.os.Handler(Looper.getMainLooper()));

    @Test
    public void runsPostsInOrderAndDelayedOnesWhenTheirTimeComes() {
        handler.postDelayed(() -> ran.add("delayed"), 100);
        handler.post(() -> ran.add("first"));
        handler.post(() -> ran.add("second"));

        // idle() runs only what is due at the current clock time, so the two immediate posts run
        // in posting order while the 100 ms post stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first", "second"), ran);

        // The delayed post was queued at clock time 0 for 100 ms, so it is still 1 ms short after
        // 99 ms of idling; the next 1 ms reaches exactly 100 and runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(2, ran.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("first", "second", "delayed"), ran);
    }

    @Test
    public void cancelledRunnableNeverRuns() {
        Runnable cancelled = () -> ran.add("cancelled");
        handler.postDelayed(cancelled, 50);
        handler.postDelayed(() -> ran.add("kept"), 50);
        // Both runnables share the same 50 ms delay, and the test expects cancel to drop only the
        // instance passed to it.
        handler.cancel(cancelled);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("kept"), ran);
    }

    @Test
    public void ownThreadStopsOnCleanupAndRunsAgainAfterRestart() throws InterruptedException {
        AndroidHandler own = new AndroidHandler();
        CountDownLatch first = new CountDownLatch(1);
        assertTrue(own.post(first::countDown));
        assertTrue(first.await(5, TimeUnit.SECONDS));

        own.cleanup();
        // After cleanup the test expects post to refuse work by returning false.
        assertFalse(own.post(() -> ran.add("after cleanup")));

        own.restart();
        CountDownLatch again = new CountDownLatch(1);
        assertTrue(own.post(again::countDown));
        assertTrue(again.await(5, TimeUnit.SECONDS));
        // Stops the thread started by restart before the test ends.
        own.cleanup();
    }
}
