package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.MediaTrack2;
import app.model.PlayerError;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;

/** Download options for a catalog video, enqueueing one without a licence, listening and querying. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHost.start(context);
        SdkHost.online(context);
    }

    private Object options(String videoId) throws InterruptedException {
        return options(context, videoId);
    }

    /** A video's download options, or the error instead. */
    static Object options(Context context, String videoId) throws InterruptedException {
        // A one-element array lets the anonymous listener store the result from inside its
        // callback.
        Object[] result = new Object[1];
        new OfflineDownloader(context).startWithVideoId("otp-1", videoId, null, new OfflineDownloader.Listener() {
            public void onSuccess(DownloadRequestBase request) { result[0] = request; }
            public void onError(PlayerError error) { result[0] = error; }
        });
        // Waits until either callback has stored something.
        Loopers.idleUntil(() -> result[0] != null);
        return result[0];
    }

    /**
     * For each type, gives the index of the first track of that type, or -1 if there is none. With
     * tracks "2:160x90", "2:96x54", "1:-1x-1" and types (2, 1), the result is {0, 2}.
     */
    private static int[] firstOfEachType(DownloadRequestBase request, int... types) {
        return Arrays.stream(types).map(type -> {
            for (int i = 0; i < request.tracks.length; i++) {
                if (request.tracks[i].type == type) return i;
            }
            return -1;
        }).toArray();
    }

    /**
     * With completed set, only finished downloads match the selection; otherwise all downloads are
     * searched.
     */
    private List<?> query(boolean completed, MediaDownloadManager.SelectionBuilder selection) throws InterruptedException {
        List<?>[] result = new List<?>[1];
        if (completed) {
            MediaDownloadManager.getInstance(context).getCompletedDownloads(selection, list -> result[0] = list);
        } else {
            MediaDownloadManager.getInstance(context).getAllDownloads(selection, list -> result[0] = list);
        }
        Loopers.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void optionsListTheVideosTracksAndAnUnknownIdGetsTheSdksError() throws Exception {
        DownloadRequestBase course = (DownloadRequestBase) options("course-1");
        assertEquals("course-1", course.id);
        assertEquals("Course 1", course.descriptor.title);
        List<String> tracks = new ArrayList<>();
        for (MediaTrack2 track : course.tracks) {
            tracks.add(track.type + ":" + track.width + "x" + track.height);
        }
        // Video tracks carry their size; the audio track reports -1x-1.
        assertEquals(Arrays.asList("2:160x90", "2:96x54", "1:-1x-1"), tracks);

        assertEquals(5127, ((PlayerError) options("no-such-video")).code);
    }

    @Test
    public void aQueuedDownloadRunsThroughTheServiceToCompletedAndIsFoundByItsSelection() throws Exception {
        DownloadRequestBase course = (DownloadRequestBase) options("course-1");
        List<String> events = new ArrayList<>();
        MediaDownloadManager manager = MediaDownloadManager.getInstance(context);
        manager.addListener(new MediaDownloadManager.DownloadListener() {
            public void onStart(String id, DownloadStatus status) { events.add("start " + id + " " + status.state); }
            public void onUpdate(String id, DownloadStatus status) { events.add("update " + status.state); }
            public void onComplete(String id, DownloadStatus status) { events.add("complete " + status.state); }
            public void onFailure(String id, DownloadStatus status) { events.add("failure " + status.state); }
            public void onRemove(String id) { events.add("remove"); }
        });
        // The selection holds the 160x90 video track and the audio track.
        manager.queueDownload(new DownloadOptions.OptionsBuilder(new TrackSelection(course, firstOfEachType(course, 2, 1))).build());

        // the system starts the download service with the SDK's intent
        SdkHost.deliverToDownloadService(null);
        Loopers.idleUntil(() -> events.contains("complete 5") || events.stream().anyMatch(e -> e.startsWith("failure")));

        // The order matters: one start event first, only update events in between, and the
        // completion last.
        assertEquals("start course-1 2", events.get(0));
        assertEquals("complete 5", events.get(events.size() - 1));
        assertTrue(events.subList(1, events.size() - 1).stream().allMatch(e -> e.startsWith("update")));

        List<?> completed = query(true, new MediaDownloadManager.SelectionBuilder().setMediaIds("course-1").setTrackIndices(5));
        DownloadStatus done = (DownloadStatus) completed.get(0);
        assertEquals(1, completed.size());
        // the 160x90 video and the audio, as the stand-in serves them
        assertEquals(7549 + 1234, done.totalBytes);
        // Fully downloaded: every byte counted in totalBytes is on the device.
        assertEquals(done.totalBytes, done.downloadedBytes);
        assertEquals(0, query(true, new MediaDownloadManager.SelectionBuilder().setTrackIndices(2)).size());
        assertEquals(0, query(false, new MediaDownloadManager.SelectionBuilder().setMediaIds("course-1")).size());
    }

    @Test
    public void twoVideoTracksAreRefused() throws Exception {
        DownloadRequestBase course = (DownloadRequestBase) options("course-1");
        // Indices 0 and 1 are both video tracks, so the request is rejected when it is queued,
        // before any work is done.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () ->
                MediaDownloadManager.getInstance(context).queueDownload(
                        new DownloadOptions.OptionsBuilder(new TrackSelection(course, new int[]{0, 1})).build()));
        assertEquals("One video track is allowed at most", refused.getMessage());
    }
}
