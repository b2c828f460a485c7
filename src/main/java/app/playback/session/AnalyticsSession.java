/*
 * Base class for one playback analytics session. The constructor stamps a start time and a random
 * id, then builds sessionData: a JSON document holding embed info, dimensions, referrer, device
 * and SDK descriptions, plus empty beats, events and traces arrays. Subclasses implement the
 * abstract recorders (events, beats, errors, media, DRM, timing) and close(), and setStep is
 * routed through addEvent. The static buildStatsJson packs one playback stats snapshot into
 * short-keyed JSON. The disabled flag is fixed at construction and read through isActive.
 */
package app.playback.session;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vdo.player.util.PlayerUtils;

public abstract class AnalyticsSession {
    /**
     * Random UUID string set once per constructed session. It is separate from the value stored
     * under sdkSessionId.
     */
    public String sessionId;
    /**
     * Wall-clock milliseconds at construction, written as sessionInitTime and used as the base for
     * getElapsedTime.
     */
    protected final long startTime;
    protected String tech;
    protected String mediaId;
    protected final JSONObject sessionData;
    /**
     * Null until a subclass sets it. hasError treats any non-null value, even an empty string, as
     * an error.
     */
    protected String error;
    protected final boolean disabled;

    /**
     * A JSONException while building sessionData goes to logDebug, which does nothing, and is
     * rethrown as SessionException. A null embedInfo instead fails with NullPointerException at
     * the has check.
     */
    AnalyticsSession(Context context, JSONObject embedInfo, String mediaId, JSONObject dimensionData, String refUrl, String refVersion, String viewerCode, boolean disabled) throws SessionException {
        this.mediaId = mediaId;
        this.disabled = disabled;
        startTime = System.currentTimeMillis();
        sessionId = UUID.randomUUID().toString();

        sessionData = new JSONObject();
        try {
            sessionData.put("sessionInitTime", startTime);
            sessionData.put("embedInfo", embedInfo);
            // A media object carrying only mediaId is added only when embedInfo has no
            // playbackInfo entry; for example, an empty embedInfo gives media {id: mediaId}.
            if (!embedInfo.has("playbackInfo"))
                sessionData.put("media", (new JSONObject()).put("id", mediaId));
            sessionData.put("dimensions", dimensionData);
            sessionData.put("refUrl", refUrl);
            sessionData.put("refVersion", refVersion);
            sessionData.put("platform", SessionLog.getPlatform());
            sessionData.put("tech", tech);
            sessionData.put("viewer", viewerCode);
            sessionData.put("device", buildDeviceInfo(context));
            sessionData.put("sdk", buildSdkInfo());
            sessionData.put("sdkSessionId", SessionFactory.getSessionId());
            final JSONObject toolkitData = PlayerUtils.INSTANCE.buildToolkitJson();
            if (toolkitData != null) {
                sessionData.put("toolkit", toolkitData);
            }
            sessionData.put("beats", new JSONArray());
            sessionData.put("events", new JSONArray());
            sessionData.put("traces", new JSONArray());
        } catch (JSONException e) {
            SessionLog.logDebug("CSH", Log.getStackTraceString(e));
            throw new SessionException("err", e);
        }
    }

    public static class SessionException extends Exception {
        public SessionException(String err, Throwable e) {
            super(err, e);
        }
    }

    /**
     * Maps each argument to a short key in argument order: progress to t, timePlayed to pt,
     * bufferLength to bl, and so on up to cdn to cc. The flags stay booleans and volume stays a
     * double. A null quality or cdn leaves that key out, because org.json put with a null value
     * removes the key.
     */
    public static JSONObject buildStatsJson(int progress, int timePlayed, int bufferLength, int stalls, int liveLag, int dur, double volume, boolean buffering, boolean seeking, int bytesLoaded, int screen, boolean inview, boolean isWindowFocus, boolean isVideoFocus, String quality, int qualityBitrate, String cdn) throws JSONException {
        JSONObject statsJson = new JSONObject();
        statsJson.put("t", progress);
        statsJson.put("pt", timePlayed);
        statsJson.put("bl", bufferLength);
        statsJson.put("st", stalls);
        statsJson.put("tp", liveLag);
        statsJson.put("tc", dur);
        statsJson.put("vo", volume);
        statsJson.put("ib", buffering);
        statsJson.put("is", seeking);
        statsJson.put("bw", bytesLoaded);
        statsJson.put("fs", screen);
        statsJson.put("isInView", inview);
        statsJson.put("isWindowInFocus", isWindowFocus);
        statsJson.put("isVideoInFocus", isVideoFocus);
        statsJson.put("qp", quality);
        statsJson.put("qb", qualityBitrate);
        statsJson.put("cc", cdn);
        return statsJson;
    }

    public abstract void addEvent(String eventName, String payload);

    public abstract void addMutedEvent(Integer mutedError, String eventName, String payload);

    public abstract void addBeat(String beat);

    public abstract void setErrorInfo(JSONObject errorInfo, String errorName, String payload);

    public abstract void setUserIdAndTags(String userId, String[] tags);

    public abstract void recordCoverage(int ticks);

    public abstract void setMediaInfo(String id, String title, int duration, String[] tech);

    public abstract void setTech(String tech);

    public abstract void setDrmInfo(JSONObject drmInfo);

    public abstract void setDecoderInfo(JSONArray decoderInfo);

    public abstract void setPerfInfo(JSONObject perfInfo);

    public abstract void setMetaLoadDuration(long metaLoadDuration);

    public abstract void setLicenseLoadDuration(long duration);

    public abstract void setResumeType(String resumeType);

    public abstract void setCaptionSearch(String captionSearch);

    public abstract void addTrackSupport(String payload);

    /** The furthest step the viewer has reached with the player's controls. */
    public void setStep(String step) {
        // Uses the event name step, so steps land wherever the subclass stores ordinary events.
        addEvent("step", step);
    }

    public abstract void close();

    /** A disabled session neither starts nor sends. */
    protected boolean isActive() {
        return !disabled;
    }

    /**
     * Reads the same wall clock as startTime, so now() minus startTime gives elapsed milliseconds.
     */
    protected long now() {
        return System.currentTimeMillis();
    }

    /**
     * Nests the device details under an android key. The Build strings come through SessionLog,
     * where null becomes NULLSTR and empty becomes EMPTYSTR. lastBootTime is in seconds, while
     * lastOSUpdateTime (from Build.TIME) is in milliseconds.
     */
    private static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject androidJson = new JSONObject();
        androidJson.put("apiLevel", Build.VERSION.SDK_INT);
        androidJson.put("sdkVersion", "1.28.6");
        androidJson.put("dev", SessionLog.device);
        androidJson.put("man", SessionLog.manufacturer);
        androidJson.put("model", SessionLog.model);
        androidJson.put("brand", SessionLog.brand);
        androidJson.put("prod", SessionLog.product);
        androidJson.put("type", SessionLog.getDeviceType(context));
        androidJson.put("primaryAbi", SessionLog.getPrimaryAbi());
        androidJson.put("secondaryAbi", SessionLog.getSecondaryAbi());
        androidJson.put("isDebug", SessionLog.isDebugBuild(context));
        androidJson.put("isSigned", SessionLog.isSigned(context));
        androidJson.put("vendor", SessionLog.getVendor(context));
        androidJson.put("lastBootTime", SessionLog.getLastBootTime());
        androidJson.put("lastOSUpdateTime", Build.TIME);
        return new JSONObject()
                .put("android", androidJson);
    }

    private static JSONObject buildSdkInfo() throws JSONException {
        return new JSONObject()
                .put("name", "android")
                .put("version", "1.28.6")
                .put("versionCode", 127);
    }

    public int getElapsedTime() {
        // Elapsed milliseconds since construction, cast to int. The cast wraps once more than
        // Integer.MAX_VALUE milliseconds (about 24.8 days) have passed.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public boolean hasError() {
        return error != null;
    }
}
