package examples;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadOptions;
import app.download.DownloadRequestBase;
import app.download.DownloadStatus;
import app.download.MediaDownloadManager;
import app.download.OfflineDownloader;
import app.download.TrackSelection;
import app.model.MediaTrack2;
import app.model.PlayerError;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;

/**
 * An app that asks for a catalog video's download options, queues its first video track without
 * a licence and prints the download's status changes until it completes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Filled by the options callback; the wait below polls it, and the track scan after it reads
     * it.
     */
    private DownloadRequestBase options;
    /**
     * Set by an options error, a completed download or a failed one; each of these ends a wait.
     */
    private boolean done;

    @Test
    public void downloadAVideoTrack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: WorkManager as an app initialises it, and an online device.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build());
        SdkHost.online(context);

        new OfflineDownloader(context).startWithVideoId("otp-1", "course-1", null, new OfflineDownloader.Listener() {
            public void onSuccess(DownloadRequestBase request) {
                options = request;
                System.out.println("options for " + request.id + " (" + request.descriptor.title + "):");
                for (MediaTrack2 track : request.tracks) {
                    System.out.println("  track " + track.id + " type " + track.type + " " + track.width + "x" + track.height
                            + " " + track.bitrate + " bps " + track.codec);
                }
            }

            public void onError(PlayerError error) {
                System.out.println("options error " + error.code + ": " + error.errorMsg);
                done = true;
            }
        });
        // Waits for either callback. Options set means success; done alone means the options
        // request failed.
        Loopers.idleUntil(() -> options != null || done);

        MediaDownloadManager manager = MediaDownloadManager.getInstance(context);
        // Registered before the download is queued, so the listener is already in place when the
        // first event is sent.
        manager.addListener(new MediaDownloadManager.DownloadListener() {
            public void onStart(String id, DownloadStatus status) { print("started", id, status); }
            public void onUpdate(String id, DownloadStatus status) { print("update", id, status); }
            public void onComplete(String id, DownloadStatus status) { print("completed", id, status); done = true; }
            public void onFailure(String id, DownloadStatus status) { print("failed", id, status); done = true; }
            public void onRemove(String id) { System.out.println("removed " + id); }
        });
        int video = 0;
        // Picks the first track whose type is 2. The loop has no bound of its own, so the options
        // must contain such a track.
        while (options.tracks[video].type != 2) {
            video++;
        }
        // The selection holds one index, so only that one track is queued.
        manager.queueDownload(new DownloadOptions.OptionsBuilder(new TrackSelection(options, new int[]{video})).build());

        // The system's part: it starts the download service the SDK asked for.
        SdkHost.deliverToDownloadService(null);
        Loopers.idleUntil(() -> done);
    }

    private static void print(String event, String id, DownloadStatus status) {
        System.out.println(event + " " + id + ": state " + status.state + ", " + status.downloadedBytes + " of "
                + status.totalBytes + " bytes, " + status.percent + "%");
    }
}
