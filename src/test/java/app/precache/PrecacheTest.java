package app.precache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.offline.db.DbAdapter;
import download.DownloadUtil;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;

/** Precaching a catalog video before it is played. */
@RunWith(RobolectricTestRunner.class)
public class PrecacheTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void precachingFillsThePlayersCacheAndKeepsThePosterAndMeta() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkHost.start(context);
        SdkHost.online(context);
        // the host's WorkManager runs the work it is given
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        // The player cache is capped at 1 MB.
        PrecacheManager.create(context, new PrecacheBuilder().setCacheSizeInMb(1)).startPrecaching("lecture-1", null, "en");

        // The poster's full URL is the key the database stores its file under.
        String poster = standIn.baseUrl() + "/files/lecture/poster.png";
        DbAdapter db = DbAdapter.getInstance(context);
        Loopers.idleUntil(() -> db.getPreCacheFilePath(poster) != null);
        assertTrue(new File(db.getPreCacheFilePath(poster)).length() > 0);
        // Metadata is kept per API path and language.
        assertEquals("Lecture 1", new JSONObject(db.getPreCacheMetaData("/api/meta/lecture-1", "en")).getString("title"));
        // The audio segment reaches the same download cache the player reads from.
        Loopers.idleUntil(() -> DownloadUtil.getDownloadCache(context).getKeys().stream().anyMatch(key -> key.endsWith("audio.mp4")));
    }
}
