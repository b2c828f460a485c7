package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import app.playback.VdoInitParams;
import com.ralronia.aegis.player.CalvaRixPlayerView;
import download.DownloadUtil;
import testing.Decoders;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;
import vdo.player.PlayerTest;

/** A download paused, resumed and removed; one with an offline licence that the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLifecycleTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private Context context;
    /**
     * The listener adds from callback threads while the polling predicates stream over the list; a
     * copy-on-write list lets both happen without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServiceController<VdoDownloadService> service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHost.start(context);
        // Tests await these exact strings, such as "start 2" or "remove course-1", so changing a
        // format here breaks the waits.
        MediaDownloadManager.getInstance(context).addListener(new MediaDownloadManager.DownloadListener() {
            public void onStart(String id, DownloadStatus status) { events.add("start " + status.state); }
            public void onUpdate(String id, DownloadStatus status) { events.add("update " + status.state); }
            public void onComplete(String id, DownloadStatus status) { events.add("complete " + status.state); }
            public void onFailure(String id, DownloadStatus status) { events.add("failure " + status.reason + " " + status.errorMessage); }
            public void onRemove(String id) { events.add("remove " + id); }
        });
    }

    @After
    public void stopService() {
        // Null when a test never hands an intent to the download service, as the licence test does
        // not.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * The cast holds only when the catalog returned a request; a PlayerError from options makes it
     * throw ClassCastException.
     */
    private DownloadRequestBase options(String videoId) throws InterruptedException {
        return (DownloadRequestBase) DownloadTest.options(context, videoId);
    }

    /**
     * Also stops at the first failure, so a failed download fails the assertion with the event
     * list as its message instead of waiting for an event that never comes.
     */
    private void await(String event) throws InterruptedException {
        Loopers.idleUntil(() -> events.contains(event) || events.stream().anyMatch(e -> e.startsWith("failure")));
        assertTrue(events.toString(), events.contains(event));
    }

    /**
     * Counts the .exo files anywhere under the "exoplayer" folder of the download directory.
     * Files.walk throws if that folder does not exist.
     */
    private static long storedFiles() throws Exception {
        File folder = new File(DownloadUtil.getDownloadDirectory(RuntimeEnvironment.getApplication()), "exoplayer");
        // Try-with-resources closes the directory stream that Files.walk holds open.
        try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            return files.filter(path -> path.toString().endsWith(".exo")).count();
        }
    }

    @Test
    public void aQueuedDownloadIsPausedResumedAndRemoved() throws Exception {
        DownloadRequestBase course = options("course-1");
        MediaDownloadManager manager = MediaDownloadManager.getInstance(context);
        // the first video track and the audio
        manager.queueDownload(new DownloadOptions.OptionsBuilder(new TrackSelection(course, new int[]{0, 2})).build());
        // The returned controller replaces the old one, so stopService destroys the one in use.
        service = SdkHost.deliverToDownloadService(service);
        // offline, the download waits for the network
        await("start 2");
        manager.pauseDownload("course-1");
        service = SdkHost.deliverToDownloadService(service);
        await("update 4");

        // back online: a paused download stays paused until it is resumed
        SdkHost.online(context);
        // Nothing is written while paused, even once the network is back.
        assertEquals(0, storedFiles());
        manager.resumeDownload("course-1");
        service = SdkHost.deliverToDownloadService(service);
        await("complete 5");
        assertTrue(storedFiles() > 0);

        manager.removeDownloads("course-1");
        await("remove course-1");
        // The remove event can arrive before the manager drops the download, so wait for its
        // current list to empty before checking the index.
        Loopers.idleUntil(() -> DownloadUtil.getDownloadManager(context).getCurrentDownloads().isEmpty());
        assertEquals(null, DownloadUtil.getDownloadManager(context).getDownloadIndex().getDownload("course-1"));
        assertEquals(0, storedFiles());
        // a request that names no folder is handled on the default folder's cache, already open
        DownloadUtil.createDownloadManager(context, new DownloadRequest.Builder("old", Uri.parse("http://old")).setData(new byte[0]).build());
    }

    @Test
    public void aDownloadWithAnOfflineLicenceEndsInTheLicenceServersRefusal() throws Exception {
        SdkHost.online(context);
        DownloadRequestBase seminar = options("seminar-1");
        MediaDownloadManager.getInstance(context).startDownload(
                new DownloadOptions.OptionsBuilder(new TrackSelection(seminar, new int[]{0})).build());
        Loopers.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("failure")));
        // The last event, not just any event, must be the refusal with reason 2013.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("failure 2013 "));
        // The licence server received the otp that options passed to startWithVideoId.
        assertEquals("otp-1", standIn.server().licenceRequests.get(0).getString("otp"));
        // the refused request's DRM session is released
        Loopers.assertThreadsEnded("ExoPlayer:OfflineLicenseHelper");
    }

    @Test
    public void aCompletedDownloadPlaysFromTheDeviceWithTheServerGone() throws Exception {
        SdkHost.online(context);
        Decoders.register();
        DownloadRequestBase course = options("course-1");
        MediaDownloadManager.getInstance(context).queueDownload(
                new DownloadOptions.OptionsBuilder(new TrackSelection(course, new int[]{0, 2})).build());
        service = SdkHost.deliverToDownloadService(service);
        await("complete 5");
        // With the server stopped, playback can only come from the files already stored.
        standIn.server().stop();

        PlayerTest.Events player = new PlayerTest.Events();
        new CalvaRixPlayerView(context).initialize(player);
        player.player.load(new VdoInitParams.Builder().setEncryptedSource("course-1").build());
        // Also stops on an error, so a failed load fails the next assertion instead of waiting on.
        Loopers.idleUntil(() -> player.seen.contains("loaded") || player.error != null);
        assertEquals(List.of("loading", "loaded"), player.seen.subList(0, 2));
        // The duration must be within 100 ms of 2000.
        assertEquals(2000, player.player.getDuration(), 100);
    }
}
