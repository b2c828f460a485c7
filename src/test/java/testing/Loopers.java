package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, and the clock that delayed posts of every looper wait on, until the SDK's
 * callbacks have arrived.
 */
public final class Loopers {
    private Loopers() {}

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, because SDK callbacks come from real background threads
        // that Robolectric's clock does not drive.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the SDK's callback");
            }
            // Advancing the main looper 10 ms per pass lets delayed posts fire. The sleep gives
            // background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Fails unless every thread of that name has ended, or ends within five seconds. */
    public static void assertThreadsEnded(String name) throws InterruptedException {
        // This is a snapshot of live threads, so a thread started after this line is not checked.
        // Each matching thread gets up to five seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(5000);
                if (thread.isAlive()) {
                    throw new AssertionError(name + " is still running");
                }
            }
        }
    }
}
