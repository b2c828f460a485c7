package app.offline.db;

import a5.c_2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import c5.t0_2;

import app.integrity.IntegrityRequest;
import app.integrity.IntegrityTokenProviderHolder;

import dash.Logger;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import n4.w_2;

import org.json.JSONException;
import org.json.JSONObject;

import t4.y_2;

import vdo.player.LicenseFetcher;
import vdo.player.util.DataSourceFactoryProvider;

public abstract class OfflineLicenseFetcher {

    public static DrmLicense fetchLicense(Context context, DownloadSpec spec, IntegrityRequest integrityInfo) throws IOException, JSONException, t0_2, InterruptedException {
        Logger.debug("OffLicDlStep", "get lic");
        String userAgent = Logger.getUserAgent(context, "OffLicDlStep");
        DataSourceFactoryProvider.Factory dashFactory = new DataSourceFactoryProvider.Factory().withUserAgent(userAgent);
        c_2 manifestObj;
        if (spec.manifestUrl.startsWith("http")) {
            manifestObj = z4.g_2.h(dashFactory.create(), Uri.parse(spec.manifestUrl));
        } else {
            String manifestPath = spec.manifestUrl.replace("file://", "");
            manifestObj = z4.g_2.h(dashFactory.create(), Uri.fromFile(new File(manifestPath)));
        }
        // Reads the format from the first period of the manifest.
        w_2 format = z4.g_2.e(dashFactory.create(), manifestObj.d(0));
        boolean enableSecureStop = spec.metaJson != null && Logger.hasKeyId(spec.metaJson);
        LicenseSession session;
        byte[] keySetId;
        try {
            session = new LicenseSession(context, dashFactory, spec.licenseUrl, spec.fbServers, spec.licenseTokenParams, integrityInfo, enableSecureStop);
            keySetId = session.requestKeySetId(format);
        } catch (Exception err) {
            Log.e("OffLicDlStep", Log.getStackTraceString(err));
            throw err;
        }
        // A missing key set ID is an error, so a DrmLicense is never built without one.
        if (keySetId == null) {
            throw new IllegalStateException("null ks");
        }
        try {
            Logger.debug("OffLicDlStep", "ksid " + keySetId.length + " bytes");
            String sessionId = session.getSessionId();
            Logger.debug("OffLicDlStep", "sl " + sessionId);
            String cryptoSpec = session.getCodec();
            Logger.debug("OffLicDlStep", "ac " + cryptoSpec);
            Pair<Long, Long> durations = session.getDurations(keySetId);
            long licenseDuration = durations.first;
            long playbackDuration = durations.second;
            Logger.debug("OffLicDlStep", "duration license " + durations.first + ", playback " + durations.second);
            // Released only on success; if an earlier call here throws, the session is not
            // released.
            session.release();
            return new DrmLicense(keySetId, cryptoSpec, sessionId, licenseDuration, playbackDuration);
        } catch (Exception err) {
            Log.e("OffLicDlStep", Log.getStackTraceString(err));
            throw err;
        }
    }

    // Walks the cause chain for the first license server error.
    public static LicenseFetcher.LicenseException findDrmError(c5.m_2.a_2 exception) {
        Throwable current = exception;
        // Begins with the cause, so the given exception itself is never returned.
        while ((current = current.getCause()) != null) {
            if (current instanceof LicenseFetcher.LicenseException) {
                return (LicenseFetcher.LicenseException) current;
            }
        }
        return null;
    }

    public static IntegrityRequest createLicenseSession(Context context, DownloadSpec spec) throws DownloadException {
        String tokenStr = null;
        if (spec.licenseTokenParams != null) {
            try {
                JSONObject tokenObj = new JSONObject(spec.licenseTokenParams);
                // A missing "token" key leaves the token null; malformed JSON becomes error 1050.
                if (tokenObj.has("token")) {
                    tokenStr = tokenObj.getString("token");
                }
            } catch (JSONException err) {
                throw new DownloadException(1050, -1, err.getClass().getSimpleName() + ": " + err.getMessage(), err);
            }
        }
        return new IntegrityRequest(context, tokenStr, spec.integrityCloudId);
    }

    public static DrmLicense acquireLicense(Context context, DownloadSpec spec, IntegrityRequest integrityInfo) throws DownloadException {
        try {
            return fetchLicense(context, spec, integrityInfo);
        } catch (c5.m_2.a_2 err) {
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            int code = 1060;
            int subCode = -1;
            LicenseFetcher.LicenseException drmError = findDrmError(err);
            if (drmError != null) {
                code = drmError.errorCode;
                // Only 2036 and 2039 clear the integrity token provider.
                if (code >= 2029 && code <= 2039 && (code == 2036 || code == 2039)) {
                    IntegrityTokenProviderHolder.getInstance(context).clearProvider();
                }
                // A TLS handshake failure replaces the server code with 1052 while keeping the
                // HTTP status as subCode.
                if (drmError.getCause() instanceof SSLHandshakeException) {
                    code = 1052;
                    msg = "Unable to establish a secure connection";
                    subCode = drmError.httpStatus;
                } else {
                    subCode = drmError.httpStatus;
                    msg = drmError.errorMessage != null ? drmError.errorMessage : drmError.getClass().getSimpleName();
                }
            } else if (err.getCause() instanceof t4.w_2) {
                code = 1050;
                if (err.getCause() instanceof y_2) {
                    subCode = ((y_2) err.getCause()).d;
                    msg = "License denied: " + subCode;
                }
            }
            throw new DownloadException(code, subCode, msg, drmError != null ? drmError : err);
        } catch (t0_2 | IllegalStateException err) {
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            throw new DownloadException(1060, -1, msg, err);
        } catch (InterruptedException err) {
            // Restores the interrupt flag before wrapping, so callers still see the thread as
            // interrupted.
            Thread.currentThread().interrupt();
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            throw new DownloadException(1050, -1, msg, err);
        } catch (Exception err) {
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            throw new DownloadException(1050, -1, msg, err);
        }
    }
}
