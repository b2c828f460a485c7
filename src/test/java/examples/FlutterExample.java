package examples;

import android.content.Context;

import flutter.calvarix.VdoFlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testing.Decoders;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;

/**
 * A Dart side in Java: it registers the plugin with the stand-in engine, calls its channels
 * (version, download options, enqueue, query) and a player view (create, load a clear catalog
 * URL, seek, position) and prints each reply and each call the plugin sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final BinaryMessenger dart = new BinaryMessenger();
    /**
     * Count of dart.sent entries already printed. printSent only prints past it, so each sent call
     * is printed once.
     */
    private int printed;

    @Test
    public void talkToThePlugin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host's part: WorkManager, an online device, a phone's AAC decoder
        SdkHost.start(context);
        SdkHost.online(context);
        Decoders.register();
        PlatformViewRegistry views = new PlatformViewRegistry();
        new VdoFlutterPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dart, views));

        call("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null);
        call("com.ralronia.flutter.option_downloader", "downloadOptionsWithToken", map("token", "otp-1", "videoId", "course-1"));
        // The options come back as a call from the plugin, not as the reply, so the run waits for
        // that call.
        awaitSent("onOptionsReceived");

        String downloads = "com.ralronia.flutter.video_downloader";
        // Registers for download events before enqueueing, so the queued and completed events
        // reach the Dart side.
        call(downloads, "addEventListener", null);
        // The arguments nest as arguments → downloadSelections → downloadOptions and
        // selectedTracks. selectedTracks holds track indexes 0 and 2.
        call(downloads, "enqueue", map("arguments", map("downloadSelections", map(
                "downloadOptions", map("token", "otp-1", "mediaId", "course-1"),
                "selectedTracks", new ArrayList<>(List.of(0, 2))))));
        // the system starts the download service with the SDK's intent
        SdkHost.deliverToDownloadService(null);
        awaitSent("onCompleted");
        call(downloads, "query", map("mediaIds", new ArrayList<>(List.of("course-1")), "statues", new ArrayList<>(List.of(5))));

        // View id 1 gives the channel name suffix _1 used below.
        views.create(context, "com.ralronia.flutter/vdoplayerview", 1, null);
        String player = "com.ralronia.flutter.vdoplayerview_1";
        call(player, "load", map("restore", false, "embedInfo",
                map("offline", false, "mediaUrl", standIn.baseUrl() + "/files/lecture/manifest.mpd")));
        call(player, "seek", 12000);
        call(player, "getPlaybackAndBufferedPositions", null);
        call(player, "getDuration", null);
    }

    /**
     * Prints the request, invokes it, then prints whatever the plugin sent and the reply. Only
     * load and query are waited on, since their replies arrive later. For other methods the reply
     * is read as it stands when invokeMethod returns.
     */
    private void call(String channel, String method, Object arguments) throws InterruptedException {
        System.out.println("-> " + channel + " " + method + " " + (arguments != null ? arguments : ""));
        BinaryMessenger.Reply reply = dart.invokeMethod(channel, method, arguments);
        if (method.equals("load") || method.equals("query")) {
            Loopers.idleUntil(() -> reply.answered);
        }
        printSent();
        // Checked in order: unanswered, not implemented, error, then the value.
        System.out.println("<- " + (!reply.answered ? "(no reply)" : reply.notImplemented ? "not implemented"
                : reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage : reply.value));
    }

    private void awaitSent(String method) throws InterruptedException {
        // sent[0] ends with the method name after a space, so matching on " " + method ignores the
        // channel.
        Loopers.idleUntil(() -> dart.sent.stream().anyMatch(sent -> ((String) sent[0]).endsWith(" " + method)));
        printSent();
    }

    private void printSent() {
        while (printed < dart.sent.size()) {
            Object[] sent = dart.sent.get(printed++);
            System.out.println("   plugin sent " + sent[0] + " " + sent[1]);
        }
    }

    /**
     * Builds a map from alternating keys and values. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
