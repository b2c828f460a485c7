package ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import dispatch.DispatcherConfig;
import dispatch.UiCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiCallbackDispatcherTest {
    @Test
    public void callbacksRunOnTheHandlersThreadInOrder() {
        List<String> seen = new ArrayList<>();
        UiCallbackDispatcher dispatcher = new UiCallbackDispatcher(new DispatcherConfig(
                new Handler(Looper.getMainLooper()), new UiCallbacks() {
            public void onCompleted() { seen.add("done"); }
            public void onError(Throwable error) { seen.add("error " + error.getMessage()); }
            public void onProgress(double progress) { seen.add("progress " + progress); }
            public void onStatus(int code) { seen.add("status " + code); }
        }));
        dispatcher.postProgress(0.5);
        dispatcher.postStatus(3);
        dispatcher.postError(new RuntimeException("x"));
        dispatcher.postCompleted();
        // The handler queues every post, so nothing runs inline even on the main thread.
        assertEquals(0, seen.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Callbacks run in the order they were posted.
        assertEquals(List.of("progress 0.5", "status 3", "error x", "done"), seen);
    }
}
