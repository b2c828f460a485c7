package com.ralronia.aegis.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import app.crash.CrashReporter;
import app.download.MediaDownloadManager;
import app.offline.db.DbAdapter;

import fetch.MetaParser;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.DbHelper;
import testing.Loopers;
import testing.SdkHost;
import testing.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    @Rule
    public final StandInRule server = new StandInRule();

    private Context context;
    private DbAdapter db;

    @Before
    public void startWork() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHost.start(context);
        db = DbAdapter.getInstance(context);
    }

    @Test
    public void uncaughtSdkCrashIsStoredThenUploadedAndCleared() throws Exception {
        // A no-op default is put in place first, so nothing the installed handler calls on to can
        // end the test run. The earlier handler is restored right after, and the SDK's handler is
        // called directly.
        Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        CrashReporter.install(context);
        Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        Throwable sdkCrash = null;
        try {
            // A null argument makes MetaParser throw, which gives a stack trace inside package
            // fetch.
            new MetaParser(null);
        } catch (Exception e) {
            sdkCrash = e;
        }
        sdkHandler.uncaughtException(Thread.currentThread(), sdkCrash);
        IllegalStateException appCrash = new IllegalStateException("app's own");
        // A trace made only of app frames, which the assert below shows is never stored or
        // uploaded.
        appCrash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.App", "onCreate", "App.java", 1)});
        sdkHandler.uncaughtException(Thread.currentThread(), appCrash);
        // stored before the handler returns, as the process ends after it
        assertEquals(1, db.getCrashLogs().size());

        assertEquals(ListenableWorker.Result.success(),
                TestListenableWorkerBuilder.from(context, CrashLogSyncer.class).build().doWork());
        assertEquals(1, server.server().crashLogs.size());
        String uploaded = server.server().crashLogs.get(0);
        assertTrue(uploaded.contains("fetch.MetaParser"));
        assertFalse(uploaded.contains("app's own"));
        assertEquals(0, db.getCrashLogs().size());
        // After uploading crash logs, the syncer has queued unique work named "VdoApiUsage".
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("VdoApiUsage").get().isEmpty());
    }

    @Test
    public void publicCallsAreCountedAndUploaded() throws Exception {
        MediaDownloadManager manager = MediaDownloadManager.getInstance(context);
        manager.getDownloadStatus(new String[]{"a"});
        manager.getDownloadStatus(new String[]{"b"});
        // The two calls fold into one record with count 2. Counting is asynchronous, so the test
        // polls.
        Loopers.idleUntil(() -> !db.getUsageLogs().isEmpty() && ((records.ApiUsageRecord) db.getUsageLogs().get(0)).count == 2);

        assertEquals(ListenableWorker.Result.success(),
                TestListenableWorkerBuilder.from(context, ApiUsageDataSyncer.class).build().doWork());
        JSONObject fns = new JSONObject(server.server().usageLogs.get(0)).getJSONObject("fns");
        // The key is the fully qualified class name plus the method name.
        assertEquals(2, fns.getInt("app.download.MediaDownloadManager.getDownloadStatus"));
        assertTrue(db.getUsageLogs().isEmpty());
    }

    @Test
    public void downloadInUseIsDeletedByTheWorkerOnceAllowed() throws Exception {
        File folder = new File(context.getFilesDir(), "offline/m1");
        assertTrue(folder.mkdirs());
        // written through the adapter's own helper, as a finished download would have been
        Field helper = DbAdapter.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        ((DbHelper) helper.get(db)).getWritableDatabase().execSQL(
                "INSERT INTO offline_vdos (mediaId, filePath) VALUES (?, ?)", new Object[]{"m1", folder.getPath()});
        db.setCanDelete("m1", false); // as the player marks an offline item it plays

        MediaDownloadManager.getInstance(context).removeDownloads("m1");
        Loopers.idleUntil(() -> {
            try {
                // get() throws checked exceptions; those count as "not queued yet".
                return !WorkManager.getInstance(context).getWorkInfosForUniqueWork("VdoDelete_m1").get().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        Data input = new Data.Builder().putString("media_id", "m1").build();
        // While the item may not be deleted, the worker asks to retry and leaves the row in place.
        assertEquals(ListenableWorker.Result.retry(),
                TestListenableWorkerBuilder.from(context, DeleteOfflineMediaWorker.class).setInputData(input).build().doWork());
        assertEquals(folder.getPath(), db.getFilePath("m1"));

        db.setCanDelete("m1", true);
        assertEquals(ListenableWorker.Result.success(),
                TestListenableWorkerBuilder.from(context, DeleteOfflineMediaWorker.class).setInputData(input).build().doWork());
        // Removal of the row and the folder may finish after doWork returns.
        Loopers.idleUntil(() -> db.getFilePath("m1") == null && !folder.exists());
        assertTrue(db.getDeletionEntries().isEmpty());
    }
}
