/*
 * Acquires an offline DRM license for a download and turns any failure into a DownloadException
 * with a numeric code. createLicenseSession builds the IntegrityRequest from the spec's token
 * parameters and cloud id. acquireLicense then calls fetchLicense, which loads the DASH manifest
 * and reads its DRM init data. fetchLicense then runs an OfflineLicenseSession key request and
 * returns the key set id, with license and playback durations, as a DrmLicense. acquireLicense
 * maps each exception type and looks into DRM session causes for license server codes and HTTP
 * statuses.
 */
package app.offline.db;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import app.integrity.IntegrityRequest;
import app.integrity.IntegrityTokenProviderHolder;

import dash.Logger;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import vdo.player.LicenseFetcher;
import vdo.player.util.DataSourceFactoryProvider;

public abstract class OfflineLicenseFetcher {

    // DownloadSpec holds by position what DlSpecReader passes: posterUrl the manifest URL,
    // thumbnailUrl the meta, localPath the licence URL, subtitles the fallback servers, licenseUrl
    // the licence token parameters and downloadPath the integrity cloud id.
    public static DrmLicense fetchLicense(Context context, DownloadSpec spec, IntegrityRequest integrityInfo) throws IOException, JSONException, UnsupportedDrmException, InterruptedException {
        Logger.debug("OffLicDlStep", "get lic");
        String userAgent = Logger.buildUserAgent(context, "OffLicDlStep");
        DataSourceFactoryProvider.Factory dashFactory = new DataSourceFactoryProvider.Factory().setUserAgent(userAgent);
        DashManifest manifestObj;
        if (spec.posterUrl.startsWith("http")) {
            manifestObj = DashUtil.loadManifest(dashFactory.createDataSource(), Uri.parse(spec.posterUrl));
        } else {
            String manifestPath = spec.posterUrl.replace("file://", "");
            manifestObj = DashUtil.loadManifest(dashFactory.createDataSource(), Uri.fromFile(new File(manifestPath)));
        }
        // DRM init data comes from the first period only.
        Format format = DashUtil.loadFormatWithDrmInitData(dashFactory.createDataSource(), manifestObj.getPeriod(0));
        // Secure stop is on only when the meta is non-null and Logger.isEnforceAl3 accepts it.
        boolean enableSecureStop = spec.thumbnailUrl != null && Logger.isEnforceAl3(spec.thumbnailUrl);
        OfflineLicenseSession session = null;
        byte[] keySetId;
        try {
            session = new OfflineLicenseSession(context, dashFactory, spec.localPath, spec.subtitles, spec.licenseUrl, integrityInfo, enableSecureStop);
            keySetId = session.createKeyRequest(format);
        } catch (Exception err) {
            Log.e("OffLicDlStep", Log.getStackTraceString(err));
            if (session != null) {
                session.release();
            }
            throw err;
        }
        // A null key set id counts as a failure and surfaces as IllegalStateException, which
        // acquireLicense maps to 1060.
        if (keySetId == null) {
            session.release();
            throw new IllegalStateException("null ks");
        }
        try {
            Logger.debug("OffLicDlStep", "ksid " + keySetId.length + " bytes");
            String sessionId = session.getMetaData();
            Logger.debug("OffLicDlStep", "sl " + sessionId);
            String cryptoSpec = session.getAnnotationCode();
            Logger.debug("OffLicDlStep", "ac " + cryptoSpec);
            // first is the license duration and second the playback duration, both stored in the
            // DrmLicense.
            Pair<Long, Long> durations = session.restoreKeys(keySetId);
            long licenseDuration = durations.first;
            long playbackDuration = durations.second;
            Logger.debug("OffLicDlStep", "duration license " + durations.first + ", playback " + durations.second);
            // Released here on success, and below when a call here throws.
            session.release();
            return new DrmLicense(keySetId, cryptoSpec, sessionId, licenseDuration, playbackDuration);
        } catch (Exception err) {
            Log.e("OffLicDlStep", Log.getStackTraceString(err));
            session.release();
            throw err;
        }
    }

    // Walks the cause chain for the first license server error.
    public static LicenseFetcher.LicenseException findDrmError(DrmSession.DrmSessionException exception) {
        // Starts at the first cause, so the exception itself is never returned; the nearest
        // LicenseException wins, and a chain without one gives null.
        Throwable current = exception;
        while ((current = current.getCause()) != null) {
            if (current instanceof LicenseFetcher.LicenseException) {
                return (LicenseFetcher.LicenseException) current;
            }
        }
        return null;
    }

    /**
     * spec.licenseUrl holds the token parameters: {"token":"abc"} yields "abc", while a null field
     * or an object without "token" gives a null token. Malformed JSON becomes DownloadException
     * 1050 with subCode -1.
     */
    public static IntegrityRequest createLicenseSession(Context context, DownloadSpec spec) throws DownloadException {
        String tokenStr = null;
        if (spec.licenseUrl != null) {
            try {
                JSONObject tokenObj = new JSONObject(spec.licenseUrl);
                if (tokenObj.has("token")) {
                    tokenStr = tokenObj.getString("token");
                }
            } catch (JSONException err) {
                throw new DownloadException(1050, -1, err.getClass().getSimpleName() + ": " + err.getMessage(), err);
            }
        }
        return new IntegrityRequest(context, tokenStr, spec.downloadPath);
    }

    public static DrmLicense acquireLicense(Context context, DownloadSpec spec, IntegrityRequest integrityInfo) throws DownloadException {
        try {
            return fetchLicense(context, spec, integrityInfo);
        } catch (DrmSession.DrmSessionException err) {
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            // Defaults used when no more specific cause is found: 1060, subCode -1 and the session
            // exception's own message.
            int code = 1060;
            int subCode = -1;
            LicenseFetcher.LicenseException drmError = findDrmError(err);
            if (drmError != null) {
                code = drmError.errorCode;
                // Only license error codes 2036 and 2039 clear the cached integrity token
                // provider.
                if (code >= 2029 && code <= 2039 && (code == 2036 || code == 2039)) {
                    IntegrityTokenProviderHolder.getInstance(context).clearProvider();
                }
                // A TLS handshake failure replaces the server code with 1052 and a fixed message,
                // and keeps the HTTP status as subCode.
                if (drmError.getCause() instanceof SSLHandshakeException) {
                    code = 1052;
                    msg = "Unable to establish a secure connection";
                    subCode = drmError.httpStatus;
                } else {
                    subCode = drmError.httpStatus;
                    msg = drmError.errorMessage != null ? drmError.errorMessage : drmError.getClass().getSimpleName();
                }
            } else if (err.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                code = 1050;
                if (err.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    subCode = ((HttpDataSource.InvalidResponseCodeException) err.getCause()).responseCode;
                    msg = "License denied: " + subCode;
                }
            }
            // When a license error was found, it becomes the cause in place of the session
            // exception.
            throw new DownloadException(code, subCode, msg, drmError != null ? drmError : err);
        } catch (UnsupportedDrmException | IllegalStateException err) {
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            throw new DownloadException(1060, -1, msg, err);
        } catch (InterruptedException err) {
            // Sets the interrupt flag again, since catching the exception cleared it, then wraps
            // the exception as 1050.
            Thread.currentThread().interrupt();
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            throw new DownloadException(1050, -1, msg, err);
        } catch (Exception err) {
            String msg = err.getClass().getSimpleName() + ": " + err.getMessage();
            throw new DownloadException(1050, -1, msg, err);
        }
    }
}
