package flutter.calvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.work.WorkManager;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prefs.Prefs;

import testing.Decoders;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;

/** The Flutter plugin as the engine attaches it, driven from a Dart-side stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * An engine host activity. The AppCompat theme is set before super.onCreate so that it
     * applies.
     */
    public static class Host extends FlutterFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final BinaryMessenger dart = new BinaryMessenger();
    private final PlatformViewRegistry views = new PlatformViewRegistry();
    private final VdoFlutterPlugin plugin = new VdoFlutterPlugin();
    /**
     * Created by the first delivery to the download service and passed back in on later ones, so
     * every intent reaches the same service. It is destroyed after each test.
     */
    private ServiceController<VdoDownloadService> service;

    @Before
    public void attach() throws Exception {
        // Starts the host's part, WorkManager included, before the plugin attaches and registers
        // its channels.
        SdkHost.start(context);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dart, views));
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Takes alternating keys and values. Keys must be Strings and the count must be even. The
     * result is a mutable HashMap.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new HashMap<>(map);
    }

    /**
     * Waits for a sent entry whose "channel method" label equals what, then removes it, so a later
     * wait for the same label needs a new send. It loops over a copy because removing from
     * dart.sent while iterating it would throw ConcurrentModificationException. found is an array
     * because the lambda cannot assign a local.
     */
    private Object[] awaitSent(String what) throws InterruptedException {
        Object[][] found = new Object[1][];
        Loopers.idleUntil(() -> {
            for (Object[] sent : new ArrayList<>(dart.sent)) {
                if (sent[0].equals(what)) {
                    found[0] = sent;
                    dart.sent.remove(sent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void theMainOptionsSettingsAndPrecachingChannelsAnswer() throws Exception {
        SdkHost.online(context);
        // The plugin reports the native library version. An unknown method on the same channel is
        // not implemented.
        assertEquals("2.7.3", dart.invokeMethod("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null).value);
        assertTrue(dart.invokeMethod("com.ralronia.flutter", "somethingElse", null).notImplemented);

        dart.invokeMethod("com.ralronia.flutter.option_downloader", "downloadOptionsWithToken",
                map("token", "otp-1", "videoId", "course-1"));
        // The options come back as an onOptionsReceived call whose argument map holds
        // downloadOptions; course-1 offers three tracks.
        Map<?, ?> options = (Map<?, ?>) ((Map<?, ?>) awaitSent("com.ralronia.flutter.option_downloader onOptionsReceived")[1])
                .get("downloadOptions");
        assertEquals("course-1", options.get("mediaId"));
        assertEquals(3, ((List<?>) options.get("availableTracks")).size());
        dart.invokeMethod("com.ralronia.flutter.option_downloader", "downloadOptionsWithToken",
                map("token", "otp-1", "videoId", "no-such-video"));
        // An unknown video is reported through onOptionsNotReceived, with code 5127 in the
        // description.
        assertTrue(((Map<?, ?>) awaitSent("com.ralronia.flutter.option_downloader onOptionsNotReceived")[1])
                .get("errorDescription").toString().contains("5127"));

        BinaryMessenger.Reply applied = dart.invokeMethod("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings",
                map("maxBufferMs", 20000, "vdoPlaybackMode", "VdoPlaybackMode.continuePlaybackOnBackPress"));
        // A valid apply sends no reply. Its effect shows only in the plugin's shared preferences.
        assertFalse(applied.answered);
        assertEquals("VdoPlaybackMode.continuePlaybackOnBackPress", context.getSharedPreferences("com.ralronia.flutter.sharedprefs", 0)
                .getString("vdoPlaybackMode", null));
        // maxBufferMs is required
        assertEquals("error", dart.invokeMethod("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings",
                map("vdoPlaybackMode", "VdoPlaybackMode.continuePlaybackOnAppExit")).errorCode);

        // Precaching enqueues work tagged with the VideoPreloadWorker class name, and the wait
        // polls WorkManager until that work exists. get() blocks on the future, and any exception
        // fails the run as an AssertionError.
        dart.invokeMethod("com.ralronia.flutter.vdo_player_precaching", "calvaRixPreCaching", map("mediaId", "lecture-1", "cacheSizeInMb", 1));
        Loopers.idleUntil(() -> {
            try {
                return !WorkManager.getInstance(context).getWorkInfosByTag(VideoPreloadWorker.class.getName()).get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theDownloadChannelQueuesStopsResumesQueriesAndRemoves() throws Exception {
        String channel = "com.ralronia.flutter.video_downloader";
        dart.invokeMethod(channel, "addEventListener", null);
        // Track indexes 0 and 2 of the course's options, in a mutable list.
        List<Integer> picked = new ArrayList<>(List.of(0, 2));
        dart.invokeMethod(channel, "enqueue", map("arguments", map("downloadSelections",
                map("downloadOptions", map("token", "otp-1", "mediaId", "course-1"), "selectedTracks", picked))));
        // Each step that asks for the download service needs the system's delivery of its intent.
        // The controller is kept and passed back.
        service = SdkHost.deliverToDownloadService(service);
        assertEquals(2, status(awaitSent(channel + " onQueued")));
        dart.invokeMethod(channel, "stopDownload", "course-1");
        service = SdkHost.deliverToDownloadService(service);
        assertEquals(4, status(awaitSent(channel + " onChanged")));

        // The device is put online only here, after the stop; the queue and stop steps run without
        // it.
        SdkHost.online(context);
        dart.invokeMethod(channel, "resumeDownload", "course-1");
        service = SdkHost.deliverToDownloadService(service);
        assertEquals(5, status(awaitSent(channel + " onCompleted")));

        BinaryMessenger.Reply query = dart.invokeMethod(channel, "query",
                map("mediaIds", new ArrayList<>(List.of("course-1")), "statues", new ArrayList<>(List.of(5))));
        // query answers later, so the reply is waited for. One download matches course-1 with
        // status 5.
        Loopers.idleUntil(() -> query.answered);
        assertEquals(1, ((List<?>) query.value).size());
        // An id with no download is reported as not expired.
        BinaryMessenger.Reply expired = dart.invokeMethod(channel, "isExpired", "no-such-video");
        Loopers.idleUntil(() -> expired.answered);
        assertEquals(false, expired.value);
        // the status filter is required
        assertEquals("error", dart.invokeMethod(channel, "query", map("mediaIds", new ArrayList<>())).errorCode);

        // Removal is confirmed by an onDeleted call carrying the media id.
        dart.invokeMethod(channel, "remove", "course-1");
        assertEquals("course-1", ((Map<?, ?>) awaitSent(channel + " onDeleted")[1]).get("mediaId"));
    }

    /**
     * event[1] is the sent argument map, and its downloadStatus map holds status as an Integer.
     * Any other shape throws ClassCastException or NullPointerException.
     */
    private static int status(Object[] event) {
        return (Integer) ((Map<?, ?>) ((Map<?, ?>) event[1]).get("downloadStatus")).get("status");
    }

    @Test
    public void bothPlatformViewsCreateTheirPlayerLoadPlayAndReport() throws Exception {
        SdkHost.online(context);
        Decoders.register();
        Map<String, Object> clear = map("restore", false, "embedInfo",
                map("offline", false, "mediaUrl", standIn.baseUrl() + "/files/lecture/manifest.mpd"));

        // View id 1 makes the channel names end in _1.
        PlatformView plain = views.create(context, "com.ralronia.flutter/vdoplayerview", 1, null);
        awaitSent("com.ralronia.flutter.vdoplayerview_1 onPlatformPlayerCreated");
        // Listens on the view's event channel before loading.
        dart.listen("com.ralronia.flutter.vdoplayerview.events_1", null);
        // the saved speed stays when the view never changed it
        Prefs.getInstance().setSpeed(context, 1.5f);
        // Two loads back to back. The first is answered with the error code "cancelled" once the
        // second replaces it, and only the second loads.
        BinaryMessenger.Reply replaced = dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1", "load", clear);
        BinaryMessenger.Reply loaded = dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1", "load", clear);
        Loopers.idleUntil(() -> loaded.answered);
        assertEquals(null, loaded.errorCode);
        assertEquals("cancelled", replaced.errorCode);
        dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1", "seek", 12000);
        assertTrue(dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1", "setPlayWhenReady", true).answered);
        awaitSent("com.ralronia.flutter.vdoplayerview_1 onProgress");
        Map<?, ?> positions = (Map<?, ?>) dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1",
                "getPlaybackAndBufferedPositions", null).value;
        // The position is at least the 12000 seek target.
        assertTrue((Long) positions.get("position") >= 12000);
        // Any speed change the plugin reported must carry the saved 1.5, not a default.
        for (Object[] sent : dart.sent) {
            if (sent[1] instanceof Map && "onPlaybackSpeedChanged".equals(((Map<?, ?>) sent[1]).get("name"))) {
                assertEquals(1.5f, ((Map<?, ?>) sent[1]).get("value"));
            }
        }
        // 29952 is the duration the lecture manifest reports.
        assertEquals(29952L, dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1", "getDuration", null).value);
        // a load that fails answers with the SDK's error
        BinaryMessenger.Reply failed = dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1", "load",
                map("restore", false, "embedInfo", map("offline", false, "mediaUrl", standIn.baseUrl() + "/files/missing.mpd")));
        Loopers.idleUntil(() -> failed.answered);
        // A missing manifest fails the load, with the SDK's code 5112 as the error code.
        assertEquals("5112", failed.errorCode);
        plain.dispose();
        // After dispose the view's channel is gone, so calls to it are not implemented.
        assertTrue(dart.invokeMethod("com.ralronia.flutter.vdoplayerview_1", "getDuration", null).notImplemented);

        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        // The vdoplayerui views need the activity binding, which the plain view above did without.
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        // a view disposed before it was attached has no fragment to remove
        views.create(activity, "com.ralronia.flutter/vdoplayerui", 3, map("showControls", true)).dispose();
        PlatformView ui = views.create(activity, "com.ralronia.flutter/vdoplayerui", 2, map("showControls", true));
        // Until the view is in the activity and its player is created, calls fail with notReady.
        assertEquals("notReady", dart.invokeMethod("com.ralronia.flutter.calvarix_2", "getPlayWhenReady", null).errorCode);
        // Adding the view to the activity's content lets its player be created;
        // onPlatformPlayerCreated is awaited after this.
        activity.addContentView(ui.getView(), new ViewGroup.LayoutParams(640, 360));
        dart.listen("com.ralronia.flutter.calvarix.events_2", null);
        awaitSent("com.ralronia.flutter.calvarix_2 onPlatformPlayerCreated");
        BinaryMessenger.Reply uiLoaded = dart.invokeMethod("com.ralronia.flutter.calvarix_2", "load", clear);
        Loopers.idleUntil(() -> uiLoaded.answered);
        assertEquals(null, uiLoaded.errorCode);
        awaitSent("com.ralronia.flutter.calvarix_2 onLoaded");
        // A restore load needs no embedInfo and is answered at once, without an error.
        BinaryMessenger.Reply restored = dart.invokeMethod("com.ralronia.flutter.calvarix_2", "load", map("restore", true));
        assertEquals(null, restored.errorCode);
        assertTrue(restored.answered);
        assertTrue(dart.invokeMethod("com.ralronia.flutter.calvarix_2", "setPlayWhenReady", true).answered);
        assertTrue(dart.invokeMethod("com.ralronia.flutter.calvarix_2", "setResizeMode", "ResizeMode.zoom").answered);
        assertTrue(dart.invokeMethod("com.ralronia.flutter.calvarix_2", "onBackPressed", null).answered);
        BinaryMessenger.Reply uiFailed = dart.invokeMethod("com.ralronia.flutter.calvarix_2", "load",
                map("restore", false, "embedInfo", map("offline", false, "mediaUrl", standIn.baseUrl() + "/files/missing.mpd")));
        Loopers.idleUntil(() -> uiFailed.answered);
        assertEquals("5112", uiFailed.errorCode);
        // Disposing the UI view drops its channel the same way as for the plain view.
        ui.dispose();
        assertTrue(dart.invokeMethod("com.ralronia.flutter.calvarix_2", "getDuration", null).notImplemented);
    }
}
