/*
 * Static helpers that assemble analytics playback sessions. buildPlaybackJson packs the media
 * source, auth value, source type and theme into a JSON object, and the create methods pass it,
 * with package id and app version, to DownloadSession or PlaybackSession. It also supplies a
 * viewer id kept in SpecStore and defines the callback that delivers a session id.
 */
package app.playback.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

import app.download.DownloadOptions;
import dash.Logger;
import dash.SpecStore;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionFactory {

    /**
     * A UUID without hyphens is 32 hex characters, the exact length getViewerId accepts as a
     * stored id.
     */
    private static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Always keeps the "android:" prefix, giving "android:NA" for a null context and "android:NA"
     * again when the package name is null.
     */
    public static String getPackageId(Context context) {
        if (context == null)
            return "android:NA";
        String packageName = context.getPackageName();
        if (packageName == null)
            packageName = "NA";
        return "android:" + packageName;
    }

    private static JSONObject buildPlaybackJson(String playbackInfo, String otpOrToken, boolean isStreaming, String theme) {
        JSONObject json = new JSONObject();
        // On a JSONException the error is logged and the partly filled object is still returned,
        // so later keys may be missing.
        try {
            String sourceType = isStreaming ? "streaming" : "offline";
            json.put("playbackInfo", playbackInfo);
            if (otpOrToken != null) {
                // The value goes under "token" or "otp" depending on Logger.isJwtToken, and
                // authType records which; a null value adds neither key.
                if (Logger.isJwtToken(otpOrToken)) {
                    json.put("token", otpOrToken);
                    json.put("authType", "token");
                } else {
                    json.put("otp", otpOrToken);
                    json.put("authType", "otp");
                }
            }
            json.put("sourceType", sourceType);
            json.put("theme", theme);
        } catch (JSONException e) {
            SessionLog.logDebug("CSEI", Log.getStackTraceString(e));
        }
        return json;
    }

    public static AnalyticsSession createOfflinePlayer(Context context, String baseUrl, String dbFilePath,
                                                       String otpOrToken, String customId, DownloadOptions downloadOptions,
                                                       String downloadId, String theme, boolean debug)
            throws AnalyticsSession.SessionException {
        // Offline players always get sourceType "offline" and pass null where createPlayer passes
        // screen info.
        return new DownloadSession(context, buildPlaybackJson(dbFilePath, otpOrToken, false, theme),
                baseUrl, null, getPackageId(context), getAppVersion(context), customId,
                downloadOptions, downloadId, debug);
    }

    public static AnalyticsSession createPlayer(Context context, String baseUrl, String mpdUrl, String otpOrToken,
                                                boolean isStreaming, String customId, String theme,
                                                boolean debug) throws AnalyticsSession.SessionException {
        return new PlaybackSession(context, buildPlaybackJson(mpdUrl, otpOrToken, isStreaming, theme),
                baseUrl, SessionLog.getScreenInfo(context), getPackageId(context), getAppVersion(context), customId, debug);
    }

    public static String getSessionId() {
        return SdkSession.getInstance().getSessionId();
    }

    public static String getAppVersion(Context context) {
        if (context == null)
            return "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SessionFactory.class.getName(), Log.getStackTraceString(e));
        }
        // Returns an empty string when the context is null or the package lookup fails.
        return info != null ? info.versionName : "";
    }

    public static String getViewerId(Context context) {
        if (context == null)
            throw new NullPointerException("Context cannot be null");
        SpecStore store = SpecStore.getInstance(context);
        String key = "clipstat_viewer";
        String value = store.getString(key);
        // A missing value, or one of any length other than 32, is replaced and stored, so later
        // calls return the same id.
        if (value == null || value.length() != 32) {
            value = newSessionId();
            store.putString2(key, value);
        }
        return value;
    }

    interface SessionCallback {
        void onResult(String sessionId);
    }
}
