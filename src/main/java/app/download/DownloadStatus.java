/*
 * Describes one download's progress and metadata as an immutable snapshot, except for the
 * savedOffline flag. Snapshots come from the factory methods, mainly fromDownloadInfo, which reads
 * a download index entry and the JSON stored in its request data, then maps the index state
 * through toStatusCode. The same request JSON also yields the scrub path and the Widevine level.
 * isExpired looks up this status's download, picks a security level and asks an offline license
 * helper how long the stored license has left, retrying once at the other level if the first
 * attempt throws.
 */
package app.download;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import app.model.TrackKey;
import app.offline.db.DbAdapter;
import dash.Logger;
import download.DownloadTracker;
import download.DownloadUtil;
import vdo.player.LicenseFetcher;
import vdo.player.util.PlayerUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadStatus {

    private static final String TAG = "DownloadStatus";

    public final TrackKey descriptor;
    public final int state;
    /**
     * fromDownloadInfo always sets 1001 here and forQueued sets -1; forFailed takes the value from
     * the caller.
     */
    public final int reason;
    public final long downloadedBytes;
    public final String errorMessage;
    public final long startTime;
    public final long updateTime;
    public final long totalBytes;
    /**
     * In fromDownloadInfo this is the rounded download percentage, capped at 100.
     */
    public final int percent;
    public final String posterPath;
    public final String storageFolder;
    /**
     * This is the only non-final field, so callers can change the saved-offline flag after
     * construction.
     */
    public boolean savedOffline;
    public final String displayTitle;
    public final String displayDescription;

    public DownloadStatus(TrackKey descriptor, String storageFolder, int state, int reason, String errorMessage,
                   long startTime, long updateTime, long downloadedBytes, long totalBytes, int percent,
                   String posterPath, boolean savedOffline, String displayTitle, String displayDescription) {
        this.descriptor = descriptor;
        this.storageFolder = storageFolder;
        this.state = state;
        this.reason = reason;
        this.errorMessage = errorMessage;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.percent = percent;
        this.posterPath = posterPath;
        this.startTime = startTime;
        this.updateTime = updateTime;
        this.savedOffline = savedOffline;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    /**
     * Builds a status with code 2, the code toStatusCode gives for a queued download. Reason is
     * -1, total bytes and percent are zero, and there is no error, poster or display text.
     */
    public static DownloadStatus forQueued(TrackKey descriptor, String storageFolder, long startTime, long updateTime, long downloadedBytes, boolean savedOffline) {
        return new DownloadStatus(
                descriptor,
                storageFolder,
                2,
                -1,
                null,
                startTime,
                updateTime,
                downloadedBytes,
                0L,    // totalBytes
                0,     // percent
                null,  // posterPath
                savedOffline,
                null,  // displayTitle
                null   // displayDescription
        );
    }

    /**
     * Builds a status with code 6, the code toStatusCode gives for a failed download.
     */
    public static DownloadStatus forFailed(TrackKey descriptor, String storageFolder, int reason, String errorMessage,
                                              long startTime, long updateTime, long downloadedBytes, long totalBytes,
                                              int percent, String posterPath, boolean savedOffline) {
        return new DownloadStatus(
                descriptor,
                storageFolder,
                6,
                reason,
                errorMessage,
                startTime,
                updateTime,
                downloadedBytes,
                totalBytes,
                percent,
                posterPath,
                savedOffline,
                null,
                null
        );
    }

    public static DownloadStatus fromDownloadInfo(Download info) {
        DownloadRequest request = info.request;
        int state = toStatusCode(info.state);

        String title = null;
        String description = null;
        long duration = 0;
        String posterPath = null;
        String storageFolder = null;
        boolean savedOffline = false;
        String displayTitle = null;
        String displayDescription = null;

        JSONObject meta = null;
        try {
            // The request data is read as UTF-8 JSON. If it does not parse, meta stays null and
            // every metadata field keeps its null, zero or false default.
            meta = new JSONObject(new String(info.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        if (meta != null)
            try {
                // optString gives an empty string for a missing key, so once meta has parsed these
                // fields are empty rather than null.
                title = meta.optString("title");
                displayTitle = meta.optString("displayTitle");
                posterPath = meta.optString("posterPath");
                storageFolder = meta.optString("localStorageFolder");
                savedOffline = meta.optBoolean("saved_offline", false);
                description = meta.optString("description");
                displayDescription = meta.optString("displayDescription");

                // dlspec and its dss.meta entry are JSON strings nested inside the metadata.
                // getString throws if either key is missing, which skips only the duration,
                // because the fields above are already assigned.
                JSONObject jDlspec = new JSONObject(meta.getString("dlspec"));
                JSONObject jDssMeta = new JSONObject(jDlspec.getString("dss.meta"));
                // The duration is stored as a string of seconds and converted to milliseconds, so
                // "90" becomes 90000; a missing value yields 0.
                duration = Long.parseLong(jDssMeta.optString("duration", "0")) * 1000;
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

        // getPercentDownloaded returns a float, which is rounded and then capped, so 42.4 gives 42
        // and 99.6 gives 100.
        int percent = Math.min(Math.round(info.getPercentDownloaded()), 100);
        // A completed download maps to code 5 and forces 100 percent, even if the reported
        // progress lags behind.
        if (percent < 100 && info.state == Download.STATE_COMPLETED)
            percent = 100;

        // The media id of the request's media item becomes the key's identifier, combined with the
        // parsed title, description and millisecond duration.
        TrackKey descriptor = new TrackKey(2, request.toMediaItem().mediaId, title, description, duration);

        // The error message is null and the reason is 1001 whatever the state; byte counts and
        // timestamps come straight from the index entry.
        return new DownloadStatus(
                descriptor,
                storageFolder,
                state,
                1001,
                null,
                info.startTimeMs,
                info.updateTimeMs,
                info.getBytesDownloaded(),
                info.contentLength,
                percent,
                posterPath,
                savedOffline,
                displayTitle,
                displayDescription
        );
    }

    // Maps a download index state to this class's status code
    public static int toStatusCode(int exoState) {
        // The index states map to codes 2 to 8; any other value falls back to 1.
        switch (exoState) {
            case Download.STATE_QUEUED:
                return 2;
            case Download.STATE_STOPPED:
                return 4;
            case Download.STATE_DOWNLOADING:
                return 3;
            case Download.STATE_COMPLETED:
                return 5;
            case Download.STATE_FAILED:
                return 6;
            case Download.STATE_REMOVING:
                return 7;
            case Download.STATE_RESTARTING:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Reads scrub_path from the request's JSON data and returns an empty string when the data does
     * not parse or the key is missing.
     */
    public static String parseScrubPath(Download info) {
        JSONObject meta = null;
        try {
            meta = new JSONObject(new String(info.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        if (meta != null)
            return meta.optString("scrub_path");

        return "";
    }

    /**
     * Reads securityLevel from the request's JSON data and maps exactly "L1" or "L3" to the
     * matching level. Any other value, a missing key or unparsable data gives NOT_SET.
     */
    public static PlayerUtils.WidevineLevel parseSecurityLevel(DownloadRequest request) {
        PlayerUtils.WidevineLevel defaultLevel = PlayerUtils.WidevineLevel.NOT_SET;

        JSONObject meta = null;
        try {
            meta = new JSONObject(new String(request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        if (meta != null) {
            String levelStr = "";
            if (meta.has("securityLevel")) {
                try {
                    levelStr = meta.getString("securityLevel");
                } catch (JSONException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }

            if ("L1".equals(levelStr))
                defaultLevel = PlayerUtils.WidevineLevel.L1;

            if ("L3".equals(levelStr))
                defaultLevel = PlayerUtils.WidevineLevel.L3;
        }

        return defaultLevel;
    }

    /**
     * Ignores the UUID it is given and always opens the Widevine framework DRM, forcing its
     * securityLevel property to L3. If the device does not support Widevine, a dummy DRM is
     * returned instead.
     */
    private static ExoMediaDrm createDrmCallback(UUID unused) {
        try {
            FrameworkMediaDrm drm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            drm.setPropertyString("securityLevel", "L3");
            return drm;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Builds a Widevine session manager whose DRM provider depends on level: L1 uses the library's
     * default framework provider, and any other level uses the L3-forcing provider above. The HTTP
     * callback has no default license URL. The helper returns the remaining license and playback
     * durations, in seconds, for the stored key set.
     */
    private Pair requestLicense(DataSource.Factory trace, byte[] keySetId, PlayerUtils.WidevineLevel level) throws DrmSession.DrmSessionException {
        DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, level == PlayerUtils.WidevineLevel.L1 ? FrameworkMediaDrm.DEFAULT_PROVIDER : uuid -> createDrmCallback(uuid))
                .setLoadErrorHandlingPolicy(new LicenseFetcher.LicenseRetryPolicy())
                .setKeyRequestParameters(null);

        OfflineLicenseHelper drmSessionManager = new OfflineLicenseHelper(builder.build(new HttpMediaDrmCallback(null, false, trace)), new DrmSessionEventListener.EventDispatcher());
        return drmSessionManager.getLicenseDurationRemainingSec(keySetId);
    }

    /**
     * The license counts as expired when the smaller of the remaining license and playback
     * durations is zero or less; for example, 3600 and 0 gives 0, so the result is true.
     */
    private synchronized boolean isLicenseExpired(byte[] keySetId, PlayerUtils.WidevineLevel level, DataSource.Factory trace) throws DrmSession.DrmSessionException {
        Pair keyAndLicense = requestLicense(trace, keySetId, level);
        long licenseDuration = Math.min((Long) keyAndLicense.first, (Long) keyAndLicense.second);
        return licenseDuration <= 0L;
    }

    /**
     * Returns true when no download entry can be found for this descriptor, including when the
     * lookup throws IOException. Otherwise the stored key set is checked at the request's level,
     * or at L1 when none is set.
     */
    public synchronized boolean isExpired(Context context) {
        // The class tag doubles as the user agent for license requests.
        DefaultHttpDataSource.Factory receipt = new DefaultHttpDataSource.Factory().setUserAgent(TAG);
        DownloadTracker manager = DownloadUtil.getDownloadNotificationHelper(context);
        Download entry = null;
        try {
            entry = manager.getDownload(this.descriptor.descriptor);
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        if (entry == null)
            return true;
        byte[] keySetId = entry.request.keySetId;
        PlayerUtils.WidevineLevel level = parseSecurityLevel(entry.request);

        if (level == PlayerUtils.WidevineLevel.NOT_SET)
            level = PlayerUtils.WidevineLevel.L1;

        // If the check throws at the chosen level, it is repeated at the other level, so L1 falls
        // back to L3 and L3 falls back to L1.
        try {
            return isLicenseExpired(keySetId, level, receipt);
        } catch (DrmSession.DrmSessionException e) {
            PlayerUtils.WidevineLevel anotherLevel = (level == PlayerUtils.WidevineLevel.L1) ? PlayerUtils.WidevineLevel.L3 : PlayerUtils.WidevineLevel.L1;
            try {
                return isLicenseExpired(keySetId, anotherLevel, receipt);
            } catch (DrmSession.DrmSessionException ignored) {
                // When both levels fail, the first exception is logged with the fallback level as
                // custom data, and the method reports not expired.
                JSONObject customData = new JSONObject();
                try {
                    customData.put("securityLevel", anotherLevel);
                    DbAdapter.getInstance(context).logCrashAsync(e, customData.toString(), true);
                } catch (JSONException ignored2) { }
            }
        }

        return false;
    }

}
