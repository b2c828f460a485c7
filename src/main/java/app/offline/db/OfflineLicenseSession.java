/*
 * Wraps a Media3 OfflineLicenseHelper for Widevine so offline licenses can be downloaded, queried
 * and released. The constructor builds a DRM session manager whose license requests go through
 * LicenseFetcher, optionally supplied with an auth token and video id parsed from playback-info
 * JSON. Each license response comes back through a callback that records an annotation code and
 * security-level metadata, which the getters expose.
 */
package app.offline.db;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.integrity.IntegrityRequest;
import app.playback.VdoInitParams;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

import dash.Logger;

import device.DeviceInfo;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import vdo.player.LicenseFetcher;

public class OfflineLicenseSession {
    private OfflineLicenseHelper session;
    private String annotationCode;
    private String metaData;

    public OfflineLicenseSession(Context context, DataSource.Factory factory, String licenseUrl,
                                 ArrayList selectedTracks, String playbackInfoJsonString,
                                 IntegrityRequest integrityRequest, boolean useOffline) throws JSONException {
        // Supplying playback-info JSON turns on the token path; without it the license URL is used
        // unchanged and no auth data is sent.
        boolean useNewSDK = playbackInfoJsonString != null;
        VdoInitParams initParams = null;
        String url = licenseUrl;
        if (useNewSDK) {
            try {
                // Any failure while trimming the URL surfaces as IllegalArgumentException carrying
                // the original message.
                url = stripLicenseSuffix(licenseUrl);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }

            JSONObject jsonObject = new JSONObject(playbackInfoJsonString);
            // A JWT token is paired with the videoId field through ofVideoId, and any other token
            // with the playbackInfo field through ofToken. A missing key throws JSONException out
            // of the constructor.
            boolean isJwt = Logger.isJwtToken(jsonObject.getString("token"));
            String authToken = jsonObject.getString("token");
            String videoIdOrBlob = isJwt
                    ? jsonObject.getString("videoId")
                    : jsonObject.getString("playbackInfo");
            initParams = isJwt
                    ? VdoInitParams.ofVideoId(authToken, videoIdOrBlob)
                    : VdoInitParams.ofToken(authToken, videoIdOrBlob);
        }

        String pkg = Logger.getPackageName(context);
        String sdkAnalyticsStr = new AppAnalytics().getAnalyticsString(context);

        try {
            // useOffline picks the DRM provider: false uses the default framework provider, true
            // uses createDrmCallback with its L3 setting.
            DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, !useOffline ? FrameworkMediaDrm.DEFAULT_PROVIDER : OfflineLicenseSession::createDrmCallback)
                    .setLoadErrorHandlingPolicy(new LicenseFetcher.LicenseRetryPolicy())
                    .setKeyRequestParameters(null);

            DefaultDrmSessionManager drmSessionManager = builder.build(new
                    LicenseFetcher(
                    context.getResources(),
                    pkg,
                    false,
                    useNewSDK,
                    initParams != null ? initParams.authToken : null,
                    initParams != null ? initParams.videoId : null,
                    null,
                    integrityRequest,
                    url,
                    selectedTracks,
                    new HttpMediaDrmCallback(url, false, factory),
                    (eventType, type, desc, drmVendor, timestamp) -> {
                        // The lambda's fourth argument, drmVendor, is the text parsed as JSON;
                        // desc and timestamp go to the last two parameters.
                        parseLicenseResponse(eventType, type, drmVendor, desc, timestamp);
                    }, new DeviceInfo(sdkAnalyticsStr)
            ));
            session = new OfflineLicenseHelper(drmSessionManager, new DrmSessionEventListener.EventDispatcher());
        } catch (Exception ex) {
            // Errors while building are only logged, not rethrown, which leaves session null.
            Log.e(OfflineLicenseSession.class.getName(), Log.getStackTraceString(ex));
        }
    }

    // Opens the framework DRM pinned to the L3 security level, or a fallback instance if that fails.
    private static ExoMediaDrm createDrmCallback(UUID k) {

        try {
            FrameworkMediaDrm drmCallback = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            drmCallback.setPropertyString("securityLevel", "L3");

            return drmCallback;
        } catch (UnsupportedDrmException e) {
            // A device without Widevine support gets a DummyExoMediaDrm instead of an exception,
            // so building the manager does not fail at this point.
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Returns everything before the first "/wv", so "a/b/wv/c" gives "a/b"; a URL without "/wv"
     * throws IllegalArgumentException.
     */
    private static String stripLicenseSuffix(String licenseTokenUrl) {
        int index = licenseTokenUrl.indexOf("/wv");
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        return licenseTokenUrl.substring(0, index);
    }

    /**
     * Only response is read. annotationCode and metaData are replaced when their keys are present
     * and otherwise keep their earlier values, and metaData is stored after
     * Logger.getSecurityLevel converts it. Malformed JSON is logged and rethrown as
     * IllegalArgumentException.
     */
    private void parseLicenseResponse(boolean status, String type, String response, String cipherSource, long cipherPath) {
        try {
            JSONObject responseInJson = new JSONObject(response);
            if (responseInJson.has("annotationCode")) {
                annotationCode = responseInJson.getString("annotationCode");
            }

            if (responseInJson.has("metaData")) {
                metaData = Logger.getSecurityLevel(responseInJson.getString("metaData"));
            }
        } catch (JSONException e) {
            Logger.log("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the remaining license and playback durations, in seconds, for a previously
     * downloaded key set.
     */
    public Pair restoreKeys(byte[] keySetId) throws DrmSession.DrmSessionException {
        return session.getLicenseDurationRemainingSec(keySetId);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    /**
     * Downloads an offline license for the format's DRM data and returns its key set id, which
     * restoreKeys takes later.
     */
    public byte[] createKeyRequest(Format format) throws DrmSession.DrmSessionException {
        return session.downloadLicense(format);
    }

    public String getMetaData() {
        return metaData;
    }

    public void release() {
        session.release();
    }
}
