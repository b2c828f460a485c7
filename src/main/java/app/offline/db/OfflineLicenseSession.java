package app.offline.db;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.integrity.IntegrityRequest;
import app.playback.VdoInitParams;

import c5.a0_2;
import c5.h_2;
import c5.i0_2;
import c5.j0_2;
import c5.s0_2;
import c5.t0_2;
import c5.y_2;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

import dash.Logger;

import device.DeviceInfo;

import java.util.ArrayList;
import java.util.UUID;

import n4.w_2;

import org.json.JSONException;
import org.json.JSONObject;

import vdo.player.LicenseFetcher;
import vdo.player.util.DataSourceFactoryProvider;

/**
 * Holds one DRM session for offline licences. annotationCode and metaData are filled in from
 * license responses as they arrive.
 */
public class OfflineLicenseSession {
    private s0_2 session;
    private String annotationCode;
    private String metaData;

    public OfflineLicenseSession(Context context, DataSourceFactoryProvider.Factory factory, String licenseUrl,
                                 ArrayList selectedTracks, String playbackInfoJsonString,
                                 IntegrityRequest integrityRequest, boolean useOffline) throws JSONException {
        // A non-null playback info string selects the new path, which needs a stripped URL and
        // auth parameters.
        boolean useNewSDK = playbackInfoJsonString != null;
        VdoInitParams initParams = null;
        String url = licenseUrl;
        if (useNewSDK) {
            try {
                // Rewrapped so that a URL without "/wv" surfaces from the constructor as
                // IllegalArgumentException.
                url = stripLicenseSuffix(licenseUrl);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }

            JSONObject jsonObject = new JSONObject(playbackInfoJsonString);
            // A JWT token pairs with videoId and any other token pairs with playbackInfo. A
            // missing key throws JSONException out of the constructor.
            boolean isJwt = Logger.isJwtToken(jsonObject.getString("token"));
            String authToken = jsonObject.getString("token");
            String videoIdOrBlob = isJwt
                    ? jsonObject.getString("videoId")
                    : jsonObject.getString("playbackInfo");
            initParams = isJwt
                    ? VdoInitParams.ofVideoId(authToken, videoIdOrBlob)
                    : VdoInitParams.ofToken(authToken, videoIdOrBlob);
        }

        String pkg = Logger.getPackageName2(context);
        String sdkAnalyticsStr = new AppAnalytics().getAnalyticsString(context);

        // Any failure here is logged and not rethrown. The session then stays null, so
        // restoreKeys, createKeyRequest and release throw NullPointerException.
        try {
            // Only useOffline routes DRM creation through createDrmCallback.
            h_2.b_2 builder = new h_2.b_2()
                    .g(n4.j_2.d, !useOffline ? i0_2.d : OfflineLicenseSession::createDrmCallback)
                    .c(new LicenseFetcher.LicenseLoadPolicy())
                    .b(null);

            h_2 drmSessionManager = builder.a(new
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
                    new j0_2(url, false, factory),
                    (eventType, type, desc, drmVendor, timestamp) -> {
                        parseLicenseResponse(eventType, type, desc, drmVendor, timestamp);
                    }, new DeviceInfo(sdkAnalyticsStr)
            ));
            session = new s0_2(drmSessionManager, new c5.t_2.a_2());
        } catch (Exception ex) {
            Log.e(OfflineLicenseSession.class.getName(), Log.getStackTraceString(ex));
        }
    }

    // Opens the framework DRM pinned to the L3 security level, or a fallback instance if that fails.
    private static a0_2 createDrmCallback(UUID k) {

        try {
            i0_2 drmCallback = i0_2.D(n4.j_2.d);
            drmCallback.E("securityLevel", "L3");

            return drmCallback;
        } catch (t0_2 e) {
            return new y_2();
        }
    }

    private static String stripLicenseSuffix(String licenseTokenUrl) {
        int index = licenseTokenUrl.indexOf("/wv");
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        return licenseTokenUrl.substring(0, index);
    }

    /**
     * Runs for each license event. A field changes only when its key is present, so earlier values
     * survive later responses. Malformed JSON is logged, then rethrown unchecked into the fetcher.
     */
    private void parseLicenseResponse(boolean status, String type, String response, String cipherSource, long cipherPath) {
        try {
            JSONObject responseInJson = new JSONObject(response);
            if (responseInJson.has("annotationCode")) {
                annotationCode = responseInJson.getString("annotationCode");
            }

            if (responseInJson.has("metaData")) {
                // Keeps Logger.getSecurityLevel's result, not the raw string.
                metaData = Logger.getSecurityLevel(responseInJson.getString("metaData"));
            }
        } catch (JSONException e) {
            Logger.log("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    public Pair restoreKeys(byte[] keySetId) throws c5.m_2.a_2 {
        return session.j(keySetId);
    }

    /**
     * Null until a response carrying annotationCode has been parsed.
     */
    public String getAnnotationCode() {
        return annotationCode;
    }

    public byte[] createKeyRequest(w_2 format) throws c5.m_2.a_2 {
        return session.i(format);
    }

    /**
     * Null until a response carrying metaData has been parsed.
     */
    public String getMetaData() {
        return metaData;
    }

    public void release() {
        session.s();
    }
}
