/*
 * Wraps a download tracker and a local database behind a process-wide singleton that starts,
 * pauses, resumes, queries and removes offline media downloads. Each public instance method first
 * calls tracker.check(), then either acts on the caller's thread or posts work to a worker thread,
 * whose query results return through a Handler bound to the caller's looper. Tracker events pass
 * through one internal callback that turns them into onStart, onUpdate, onComplete, onFailure or
 * onRemove for every registered listener, and that callback is attached only while listeners
 * exist. Removal marks ids deleted in the database and notifies listeners on the main thread. A
 * separate delete thread then erases system download entries, files, database rows and offline
 * licenses for each id the database reports as deleted.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import download.DownloadTracker;
import download.DownloadUtil;

import app.offline.db.DbAdapter;
import app.offline.db.DrmPlaybackInfo;
import app.model.MediaTrack2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import dash.DashManifest;
import dash.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crash.CrashReporter;

import app.tracking.ResourceHandle;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

/**
 * Manages offline media downloads, notifies listeners of their state and cleans up removed downloads.
 */
public class MediaDownloadManager {

    /**
     * Serves as the log tag, as the name of both handler threads (the delete thread adds "-DEL"),
     * and as the HTTP user agent when licenses are released.
     */
    private final static String TAG = "VdoDownloadManager";

    /**
     * Builder for media items/tracks to filter out query results.
     */
    public static final class SelectionBuilder {
        /**
         * Stays null until set and is passed as-is to both the database query and the tracker
         * query.
         */
        String[] mediaIds = null;
        /**
         * Passed alongside mediaIds, unchanged, to the same two queries.
         */
        int[] trackIndices = null;

        /**
         * Specify media items to filter queried results.
         * @param mediaIds list of media IDs; each must be non-empty.
         * @return this Builder
         */
        public SelectionBuilder setMediaIds(String... mediaIds) {
            // A null array is accepted and stored, clearing an earlier filter. Only non-null
            // arrays are checked, and one null or empty id rejects the whole call before the field
            // is assigned, so the builder keeps its previous value.
            if (mediaIds != null) {
                for (String id : mediaIds) {
                    if (id == null || id.length() == 0) {
                        throw new IllegalArgumentException("Invalid media id");
                    }
                }
            }
            this.mediaIds = mediaIds;
            return this;
        }

        /**
         * Specify the download states (DownloadStatus.state codes) to query for.
         * @param trackIndices list of state codes.
         * @return this Builder
         */
        public SelectionBuilder setTrackIndices(int... trackIndices) {
            // No validation here: a null array or any codes are stored as given.
            this.trackIndices = trackIndices;
            return this;
        }
    }

    /**
     * Receives query results asynchronously.
     */
    public interface ResultCallback {
        /**
         * Called on the thread that issued the query.
         *
         * @param results list of results.
         */
        void onResult(List results);
    }

    /**
     * Listener used to monitor state of downloads.
     */
    public interface DownloadListener {
        /**
         * A download failed.
         *
         * @param mediaId key of download
         * @param status download status
         */
        void onFailure(String mediaId, DownloadStatus status);

        /**
         * A download was removed.
         *
         * @param mediaId key of download
         */
        void onRemove(String mediaId);

        /**
         * State change of a download that was already reported.
         *
         * @param mediaId key of download
         * @param status download status
         */
        void onUpdate(String mediaId, DownloadStatus status);

        /**
         * First report of a download.
         *
         * @param mediaId key of download
         * @param status download status
         */
        void onStart(String mediaId, DownloadStatus status);

        /**
         * A reported download changed to state 5, completed.
         *
         * @param dash key of download
         * @param status download status
         */
        void onComplete(String dash, DownloadStatus status);
    }

    /** Singleton instance. */
    private static MediaDownloadManager instance;
    /**
     * Always the application context, so the singleton does not keep a shorter-lived context
     * alive.
     */
    private Context context;

    /** Checked at the start of each public operation. */
    private final ResourceHandle tracker;

    /** Whether the tracker callback has been registered, based on listeners registered. */
    private volatile boolean started = false;
    /** Registered download listeners. */
    private final CopyOnWriteArraySet<DownloadListener> listeners;

    /** Posts listener notifications on the main thread. */
    private final Handler mainHandler;

    /** Worker thread for queries and removals. */
    private final HandlerThread workerThread;
    /**
     * Runs queries and removals one at a time in posting order, so a removal posted after a query
     * runs after it.
     */
    private final Handler workerHandler;

    /** Thread used to delete the data of removed downloads. */
    private final HandlerThread deleteThread;
    /**
     * Kept apart from the worker so that file deletion and license release do not hold up queued
     * queries.
     */
    private final Handler deleteHandler;

    /** Primary interface for download events. */
    private DownloadTracker downloader;

    /** Forwards tracker events to the registered listeners. */
    private final DownloadTracker.DownloadTrackerListener callback = new DownloadTracker.DownloadTrackerListener() {
        // Ids that have had onStart or that the tracker reported as already existing. Dropping an
        // id on removal lets a re-added download with that id report onStart again.
        final Set reported = new HashSet();

        @Override
        public void onDownloadError(String dash, DownloadStatus status) {
            for (DownloadListener listener : listeners) {
                // The id comes from status.descriptor.descriptor rather than the dash argument,
                // and the reported set is left as it is.
                listener.onFailure(status.descriptor.descriptor, status);
            }
        }

        @Override
        public void onDownloadChanged(DownloadStatus status, Exception cause) {
            describeChange(status);
        }

        @Override
        public void onDownloadRemoved(DownloadStatus download) {
            for (DownloadListener listener : listeners) {
                listener.onRemove(download.descriptor.descriptor);
            }
            // The id is forgotten only after every listener has heard onRemove.
            reported.remove(download.descriptor.descriptor);
        }

        @Override
        public void onDownloadsQueried(Set<String> states) {
            // Ids the tracker reports as already existing count as reported, so their next change
            // fires onUpdate instead of onStart.
            reported.addAll(states);
        }

        /**
         * Reports a download as added the first time it is seen, as changed afterwards.
         */
        private void describeChange(DownloadStatus status) {
            // The first event for an id reports onStart; later ones report onUpdate, or onComplete
            // when the state is 5.
            if (!reported.contains(status.descriptor.descriptor)) {
                for (DownloadListener listener : listeners) {
                    listener.onStart(status.descriptor.descriptor, status);
                    // The id is recorded inside the listener loop, so with no listeners it is
                    // never recorded and the next event reports onStart again.
                    reported.add(status.descriptor.descriptor);
                }
            } else {
                for (DownloadListener listener : listeners) {
                    // State 5 is the only value checked. For a reported id, state 2 reaches
                    // onUpdate and state 5 reaches onComplete; completion does not remove the id
                    // from the reported set, so a later event in state 5 fires onComplete again.
                    if (status.state == 5) {
                        listener.onComplete(status.descriptor.descriptor, status);
                    } else {
                        listener.onUpdate(status.descriptor.descriptor, status);
                    }
                }
            }
        }
    };

    /**
     * Both handler threads must be started before scheduleRestore posts to deleteHandler. The
     * cleanup therefore runs on the first use of the singleton, finishing removals already marked
     * in the database.
     */
    private MediaDownloadManager(Context context, String engineVersion) {
        this.context = context.getApplicationContext();
        CrashReporter.install(this.context);
        this.listeners = new CopyOnWriteArraySet<>();
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.workerThread = new HandlerThread(TAG);
        this.workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());

        this.deleteThread = new HandlerThread(TAG + "-DEL");
        this.deleteThread.start();
        this.deleteHandler = new Handler(deleteThread.getLooper());

        this.downloader = DownloadUtil.getDownloadNotificationHelper(this.context);
        this.tracker = ResourceHandle.create(this.context);
        scheduleRestore();
    }

    /**
     * Delegates with a null engine version.
     */
    public static synchronized MediaDownloadManager getInstance(Context context) {
        return getOrCreateInstance(context, null);
    }

    /**
     * Synchronized on the class, so concurrent first calls create one instance; later calls return
     * it and ignore their arguments.
     */
    public static synchronized MediaDownloadManager getOrCreateInstance(Context context, String engineVersion) {
        if (instance == null) {
            instance = new MediaDownloadManager(context, engineVersion);
        }
        return instance;
    }

    public void getAllDownloads(final SelectionBuilder builder, final ResultCallback callback) {
        tracker.check();
        // new Handler() binds to the calling thread's looper, so the caller must be on a looper
        // thread such as the main thread, where the callback later runs; a thread without a looper
        // throws here.
        final Handler deliver = new Handler();
        this.workerHandler.post(() -> queryAll(builder, deliver, callback));
    }

    public void getCompletedDownloads(final SelectionBuilder builder, final ResultCallback callback) {
        tracker.check();
        // Delivered the same way as getAllDownloads; only the query run on the worker differs.
        final Handler deliver = new Handler();
        workerHandler.post(() -> queryCompleted(builder, deliver, callback));
    }

    public Map getDownloadStatus(String[] mediaIds) {
        tracker.check();
        DbAdapter db = DbAdapter.getInstance(context);
        return db.getLastPlayedTimes(mediaIds);
    }

    public void startDownload(DownloadOptions request) {
        tracker.check();
        // Passing true rather than false is the only difference from queueDownload; the tracker's
        // startDownload decides what the flag does.
        enqueueRequest(request, true);
    }

    public void queueDownload(DownloadOptions request) {
        tracker.check();
        enqueueRequest(request, false);
    }

    public void pauseDownload(String mediaId) {
        tracker.check();
        // Runs directly on the caller's thread, not the worker.
        downloader.pauseDownload(mediaId);
    }

    public void resumeDownload(String mediaId) {
        tracker.check();
        downloader.resumeDownload(mediaId);
    }

    private void queryAll(final SelectionBuilder builder, final Handler deliver, final ResultCallback callback) {
        List results;
        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        try {
            // Database rows come first. If that query fails, the list starts empty so tracker
            // results are still delivered.
            results = dbAdapter.getDownloads(builder.mediaIds, builder.trackIndices);
        } catch (SQLiteException | IllegalStateException exception) {
            Logger.error(TAG, Log.getStackTraceString(exception));
            results = new ArrayList();
        }
        // Tracker entries with the paused flag false are appended after the database rows.
        results.addAll(downloader.getDownloadInfosByPaused(
                builder.mediaIds, builder.trackIndices, false));
        postCallback(deliver, callback, results);
    }

    private void queryCompleted(final SelectionBuilder builder, final Handler deliver, final ResultCallback callback) {
        // Only the tracker is asked, with the flag true; the database is not consulted. Wrapping
        // the result in a new ArrayList gives the callback its own list.
        List results = new ArrayList(downloader.getDownloadInfosByPaused(
                builder.mediaIds, builder.trackIndices, true));
        postCallback(deliver, callback, results);
    }

    private void postCallback(final Handler deliver, final ResultCallback callback, final List results) {
        // The list crosses threads: it is built on the worker and read on the caller's looper
        // thread.
        deliver.post(() -> deliverResult(callback, results));
    }

    /**
     * Deliver results to a callback.
     */
    private static void deliverResult(final ResultCallback callback, final List results) {
        callback.onResult(results);
    }

    /**
     * Register a download event listener. The tracker callback is registered with the first listener.
     *
     * @param listener a concrete callback against download events.
     */
    public void addListener(final DownloadListener listener) {
        tracker.check();
        if (listener != null) {
            listeners.add(listener);
        }

        // The started flag keeps later additions from registering the callback twice. A null
        // listener still triggers registration when others are already present.
        if (!listeners.isEmpty() && !started) {
            registerCallback();
        }
    }

    /**
     * Remove a listener for download events. The tracker callback is unregistered when no listener remains.
     *
     * @param listener a concrete callback against download events.
     */
    public void removeListener(DownloadListener listener) {
        tracker.check();
        if (listener != null) {
            listeners.remove(listener);
        }

        // Runs even if the listener was never added, so any call that leaves the set empty
        // detaches the tracker callback.
        if (listeners.isEmpty()) {
            unregisterCallback();
        }
    }

    /**
     * Remove downloads and their data on the worker thread.
     */
    public void removeDownloads(String... mediaIds) {
        tracker.check();
        // Returns at once; the ids are split and removed later on the worker thread.
        this.workerHandler.post(() -> removeIdsOnWorker(mediaIds));
    }

    private void removeIdsOnWorker(String[] mediaIds) {
        DbAdapter db = DbAdapter.getInstance(context);
        List<String> now = new ArrayList<>();
        for (String mediaId : mediaIds) {
            // A download the player still holds is left to the delete worker, which removes it
            // once its deletion entry allows it.
            if (mediaId != null && !db.canDelete(mediaId) && db.getDeletionEntries().contains(mediaId)) {
                // KEEP under a per-id unique name means repeated removals of one id leave at most
                // one pending worker for it.
                WorkManager.getInstance(context).enqueueUniqueWork("VdoDelete_" + mediaId, ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                                .setInputData(new Data.Builder().putString("media_id", mediaId).build())
                                .build());
            } else {
                // Null ids land here too; removeIds drops them from the set it marks as deleted.
                now.add(mediaId);
            }
        }
        // An empty list makes removeIds log a warning and return, for example when every id went
        // to the delete worker.
        removeIds(now.toArray(new String[0]));
    }

    private void unregisterCallback() {
        downloader.removeListener(callback);
        started = false;
    }

    private void removeMatching(final String... mediaIds) {
        // Passing null twice lists every tracker download. Each entry is compared with each
        // requested id, so the work grows with entries times ids.
        final List entries = downloader.getDownloadInfos(null, null);

        final Iterator iter = entries.iterator();
        DownloadStatus present;

        while (iter.hasNext()) {
            present = (DownloadStatus) iter.next();
            for (String mediaId : mediaIds) {
                if (present.descriptor.descriptor.equals(mediaId)) {
                    try {
                        // An IOException for one id is logged and the loop moves on to the
                        // remaining ids.
                        downloader.removeDownload(mediaId);
                    } catch (IOException e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    private static void validateTracks(DownloadOptions options) {
        int[] tracks = options.selection.trackIndices;
        // Allows one or two selected indices. For example, [0, 3] passes when track 0 is video and
        // track 3 is audio, while two audio indices fail the count check below.
        if (tracks.length > 2) {
            throw new IllegalArgumentException("Two tracks are allowed at most");
        } else if (tracks.length == 0) {
            throw new IllegalArgumentException("No tracks found to download");
        }
        int videoCount = 0;
        int audioCount = 0;
        for (int track : tracks) {
            // Each selected value indexes playbackInfo.tracks; types other than audio and video
            // are not counted, so two such tracks pass.
            int type = options.selection.playbackInfo.tracks[track].type;
            if (type == MediaTrack2.TRACK_TYPE_AUDIO) {
                audioCount++;
            }
            if (type == MediaTrack2.TRACK_TYPE_VIDEO) {
                videoCount++;
            }
        }
        if (videoCount > 1) {
            throw new IllegalArgumentException("One video track is allowed at most");
        } else if (audioCount > 1) {
            throw new IllegalArgumentException("One audio track is allowed at most");
        }
    }

    /**
     * Validate the selected tracks and hand the media item to the download tracker.
     */
    private void enqueueRequest(DownloadOptions options, boolean start) {
        // Validation runs first, so an invalid selection throws before any manifest or DRM work.
        validateTracks(options);
        RenderersFactory downloadHelperParams = DownloadUtil.getDownloadIndex(context);

        // The cast requires playbackInfo to be a DrmPlaybackInfo; any other type throws
        // ClassCastException.
        DrmPlaybackInfo request = (DrmPlaybackInfo) options.selection.playbackInfo;
        MediaItem.DrmConfiguration drmConfiguration = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(request.authToken).build();
        // Fallback URI, kept if the JSON step below throws.
        Uri dashUri = Uri.parse(request.manifestUrl);

        try {
            String play = request.playbackInfo;
            // request.playbackInfo must be a JSON object holding a string "token". A parse error
            // or missing key is passed to logCrashAsync, and the manifest URL is used instead.
            JSONObject playbackInfo = new JSONObject(play);
            String authToken = playbackInfo.getString("token");
            // build dash asset
            dashUri = DashManifest.createDashUri(context, request.id, request.licenseUrl, authToken);
            // createDashUri may return null, which also falls back to the manifest URL.
            if (dashUri == null) {
                dashUri = Uri.parse(request.manifestUrl);
            }
        } catch (Exception e) {
            DbAdapter dbAdapter = DbAdapter.getInstance(context);
            dbAdapter.logCrashAsync(e, null, true);
        }
        MediaItem item = new MediaItem.Builder()
                .setMediaId(request.id)
                .setUri(dashUri)
                .setDrmConfiguration(drmConfiguration)
                .build();

        // Called on the caller's thread with the validated options and the start flag.
        downloader.startDownload(item, downloadHelperParams,  options, start);
    }

    private void registerCallback() {
        downloader.addListener(callback);
        started = true;
    }

    /**
     * withState true sends onStart and false sends onRemove; notifyOnMain runs this on the main
     * thread.
     */
    private void notifyListeners(boolean withState, String dash, DownloadStatus status) {
        for (DownloadListener listener : listeners) {
            if (withState) {
                listener.onStart(dash, status);
            } else {
                listener.onRemove(dash);
            }
        }
    }

    private void notifyOnMain(final boolean withState, final String dash, final DownloadStatus status) {
        mainHandler.post(() -> notifyListeners(withState, dash, status));
    }

    /**
     * Delete the data and release the licenses of downloads marked as removed, on the delete thread.
     */
    private void scheduleRestore() {
        // Only posts, so each call queues one more full sweep on the delete thread and returns at
        // once.
        deleteHandler.post(MediaDownloadManager.this::removeAllEntries);
    }

    private void removeAllEntries() {
        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        try {
            // Each sweep walks every id the database currently reports as deleted.
            Set<String> deleted = dbAdapter.getDeletedMediaIds();
            Logger.debug(TAG, "rem " + deleted.size());
            for (String id : deleted) {
                removeEntry(dbAdapter, id);
            }
            Logger.debug(TAG, "rem end");
        } catch (SQLiteException | IllegalStateException exception) {
            Logger.error(TAG, Log.getStackTraceString(exception));
        }
    }

    private void removeIds(String... mediaIds) {
        Logger.debug(TAG, "rem st");
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to remove");
            return;
        }
        // mark as deleted in the database and notify listeners
        Set toDelete = new HashSet(Arrays.asList(mediaIds));
        // Null is removed from the set only; the original array, nulls included, still goes to
        // removeMatching.
        toDelete.remove(null);

        // Listeners hear onRemove only for ids the store actually marked as deleted, so unknown
        // ids notify nobody.
        Set<String> remainingMedia = filterExisting(DbAdapter.getInstance(context), toDelete);
        for (String dash : remainingMedia) {
            notifyOnMain(false, dash, null);
        }

        scheduleRestore();
        // Because scheduleRestore only posts, the delete sweep runs on its own thread while the
        // tracker removal continues on this one.
        removeMatching(mediaIds);
    }

    /**
     * Delete lingering entries.
     */
    private void removeEntry(final DbAdapter dbAdapter, String mediaId) {
        // Both stay null if the lookup fails, which later skips the license release.
        byte[] keyId = null;
        String licenseAddress = null;
        try {
            String encodedKeyId = dbAdapter.getKeyId(mediaId);
            if (encodedKeyId != null && !encodedKeyId.isEmpty()) {
                // Malformed Base64 throws IllegalArgumentException, which the catch below logs.
                keyId = Base64.decode(encodedKeyId, Base64.DEFAULT);
            }
            licenseAddress = dbAdapter.getLicense(mediaId);
        } catch (JSONException | SQLiteException | IllegalStateException | IllegalArgumentException exception) {
            Logger.error(TAG, Log.getStackTraceString(exception));
        }

        Set files = new HashSet();
        // The stored system download ids; when this is null or empty nothing is removed from
        // DownloadManager.
        String persisted = dbAdapter.getDlIdentifiers(mediaId);
        Logger.debug(TAG, "dlids: " + persisted);
        if (!Logger.isNullOrEmpty(persisted)) {
            try {
                files = parseDmsIds(persisted);
            } catch (JSONException exception) {
                Logger.error(TAG, Log.getStackTraceString(exception));
            }

            // After a parse error files is still the empty set, giving a zero-length array that
            // skips the system call.
            long[] ids = toLongArray(files);

            if (ids != null && ids.length != 0) {
                Logger.debug(TAG, "rm " + ids.length + " from dms");
                DownloadManager dms = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                // DownloadManager.remove cancels these system downloads and deletes their files.
                dms.remove(ids);
            }
        }
        try {
            String path = dbAdapter.getFilePath(mediaId);
            // The path must contain the media id, for example ".../offline/abc123" for id
            // "abc123"; a path without the id stays on disk.
            if (!Logger.isNullOrEmpty(path) && !Logger.isNullOrEmpty(mediaId) && path.contains(mediaId)) {
                Logger.debug(TAG, "rm " + path);
                deleteRecursively(new File(path));
            }
        } catch (Exception exception) {
            Logger.error(TAG, Log.getStackTraceString(exception));
        }

        try {
            // The row is deleted whether or not file removal succeeded. Key id and license address
            // were read earlier, so they are still usable below.
            dbAdapter.deleteDownload(mediaId);
            Logger.debug(TAG, "rm entry");
        } catch (SQLiteException | IllegalStateException exception) {
            Logger.error(TAG, Log.getStackTraceString(exception));
        }

        // Release needs both a non-empty key id and a license address; lacking either, the license
        // is left as it is.
        if (keyId != null && keyId.length != 0 && !Logger.isNullOrEmpty(licenseAddress)) {
            try {
                releaseLicense(keyId, licenseAddress);
                Logger.debug(TAG, "rm lic");
            } catch (Exception exception) {
                Logger.error(TAG, Log.getStackTraceString(exception));
            }
        }
    }

    private void releaseLicense(byte[] keyId, String licenseAddress) throws DrmSession.DrmSessionException {
        // A fresh helper is built for each release and pointed at the stored license address.
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper
                .newWidevineInstance(licenseAddress,
                        new DefaultHttpDataSource.Factory().setUserAgent(TAG),
                        new DrmSessionEventListener.EventDispatcher());
        try {
            offlineLicenseHelper.releaseLicense(keyId);
        } finally {
            // The helper is released even when releasing the license throws.
            offlineLicenseHelper.release();
        }
    }

    private Set filterExisting(DbAdapter db, Set toDelete) {
        Set remaining = new HashSet();
        // Empty input or a missing database yields an empty set, so no listener is notified.
        if (toDelete == null || toDelete.size() == 0 || db == null) {
            return remaining;
        }

        for (Object mediaId : toDelete) {
            try {
                // The queue entry is removed first; a failure here is logged and does not stop
                // markDeleted.
                db.deleteQueueEntry((String) mediaId);
            } catch (SQLiteException | IllegalStateException exception) {
                Logger.error(TAG, Log.getStackTraceString(exception));
            }
            try {
                boolean removed = db.markDeleted((String) mediaId);
                // Only ids for which markDeleted returns true are reported; of {a, b} with
                // markDeleted false for b, only a is returned.
                if (removed) {
                    remaining.add(mediaId);
                }
            }  catch (SQLiteException | IllegalStateException exception) {
                Logger.error(TAG, Log.getStackTraceString(exception));
            }
        }
        return remaining;
    }

    private void deleteRecursively(File file) {
        // Children are deleted before their directory, since File.delete fails on a non-empty
        // directory.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteRecursively(f);
            }
        }
        // A failed delete is only logged; the walk continues with the remaining files.
        if (!file.delete()) {
            Logger.debug(TAG, "File not deleted");
        }
    }

    private static long[] toLongArray(Collection set) {
        if (set == null || set.size() == 0) {
            // Null or empty input gives an empty array, which removeEntry treats as nothing to
            // remove.
            return new long[0];
        }
        Object[] objectArray = set.toArray();
        long[] longArray = new long[objectArray.length];
        for (int i = 0; i < longArray.length; i++) {
            // Each element must be a Long, as parseDmsIds produces, for this cast to unbox.
            longArray[i] = (long) objectArray[i];
        }
        return longArray;
    }

    private HashSet parseDmsIds(String jsonString) throws JSONException {
        HashSet ids = new HashSet();
        if (Logger.isNullOrEmpty(jsonString)) {
            return ids;
        }
        ArrayList allIds = new ArrayList();
        JSONObject json = new JSONObject(jsonString);
        // getJSONObject throws JSONException when "dmsIds" is missing, so no ids are returned.
        JSONObject dmsIds = json.getJSONObject("dmsIds");
        // A missing "manf" gives -1, which the filter below drops.
        allIds.add(dmsIds.optLong("manf", -1));

        JSONArray positions = dmsIds.optJSONArray("pos");
        if (positions != null) {
            for (int i = 0; i < positions.length(); i++) {
                // getLong throws on a non-numeric entry, aborting the whole parse.
                allIds.add(positions.getLong(i));
            }
        }

        JSONArray audioIds = dmsIds.optJSONArray("aud");
        if (audioIds != null) {
            for (int i = 0; i < audioIds.length(); i++) {
                allIds.add(audioIds.getLong(i));
            }
        }

        JSONArray videos = dmsIds.optJSONArray("vid");
        if (videos != null) {
            for (int i = 0; i < videos.length(); i++) {
                allIds.add(videos.getLong(i));
            }
        }
        for (Object id : allIds) {
            // Negative ids are dropped and the set merges duplicates: manf 7, pos [7, 9] and aud
            // [-1] give {7, 9}.
            if ((long) id >= 0) {
                ids.add(id);
            }
        }
        return ids;
    }
}
