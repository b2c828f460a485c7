/*
 * Turns a video's metadata JSON into a Media3 DASH MediaItem protected by Widevine, for both
 * streaming and downloaded playback. loadMedia parses the metadata and fills manifestUrl, mpdUrl,
 * offlineKeys, offlineCache, resumeKey, mediaInfo and capabilities, then posts message 2 to the
 * handler, or message 1 with an ErrorEvent on failure. buildMediaSource and the license builders
 * read those fields, so they rely on a successful loadMedia first. toPlaybackError turns playback
 * exceptions into numeric codes with messages, and stop clears the per-media fields.
 */
package vdo.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadRequest;

import app.download.DownloadStatus;
import app.integrity.IntegrityTokenProviderHolder;
import app.model.Caption;
import app.model.PlayerOption;
import app.model.TrackKey;
import app.offline.db.DbAdapter;
import app.playback.session.AnalyticsSession;

import dash.DashManifest;
import dash.Logger;

import download.DownloadUtil;

import fetch.ErrorMessages;
import fetch.MetaParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import vdo.player.util.PlayerUtils;

public final class DashPlayer extends AbstractCalvaRix {

    /**
     * One cookie store shared by all players; the static block restricts it to the original
     * server, and installCookieHandler installs it as the process-wide default.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Returns a raw Pair whose first is the Integer code and second the String message from
     * ErrorMessages; callers cast both back.
     */
    private static Pair errorPair(int error) {
        return Pair.create(error, ErrorMessages.getErrorMessage(error));
    }

    /**
     * Five known MediaCodec crypto error codes map to 6190 to 6194; every other code, including
     * ones added by newer platforms, maps to 6196.
     */
    private static int mapCryptoErrorCode(MediaCodec.CryptoException ce) {
        int errorCode;
        final int errcode = ce.getErrorCode();
        switch (errcode) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                errorCode = 6190;
                break;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                errorCode = 6191;
                break;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                errorCode = 6192;
                break;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                errorCode = 6193;
                break;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                errorCode = 6194;
                break;
            default:
                errorCode = 6196;
                break;
        }
        return errorCode;
    }

    public DashPlayer(
            final Context context,
            final Player eventQueue,
            final SurfaceView surfaceView,
            final AnalyticsSession eventListener
    ) {
        super(context, eventQueue, surfaceView, eventListener);
    }

    /**
     * Builds a Widevine configuration whose license requests go to licenseUrl and carry session
     * details as request headers. Null values are left out, while wrapped and l3EnforcementValue
     * are always sent.
     */
    private MediaItem.DrmConfiguration buildLicenseRequest(final String userAgent, final String licenseUrl, final CalvaRix.PlaybackParams playbackParams, final PlayerUtils.WidevineLevel wvLevel) {
        final String packageName = Logger.getPackageName(context);
        final String href = loadSavedHref();
        boolean l3_enforcement = false;
        // Enforcement is requested when the device reports level L3 or when the metadata asks for
        // it, either one being enough.
        if (wvLevel == PlayerUtils.WidevineLevel.L3 || (playbackParams.metaJson != null && Logger.isEnforceAl3(playbackParams.metaJson))) {
            l3_enforcement = true;
        }

        // A metadata parse failure here only logs; the fallback header is then simply omitted and
        // the request still builds.
        String fallbackLicenseServerArray = null;
        if (playbackParams != null) {
            try {
                MetaParser metaParser = new MetaParser(playbackParams.metaJson);
                fallbackLicenseServerArray = metaParser.getFallbackLicenseServers();
            } catch (JSONException ex) {
                Logger.error("VdoDash", Log.getStackTraceString(ex));
            }
        }

        String otp = playbackParams.initParams.authToken;
        String playbackInfo = playbackParams.initParams.videoId;
        String playerViewId = playbackParams.playerViewId;
        // Streaming sends the mode's media id as videoId, whereas the offline builder sends the
        // referrer.
        String videoId = playbackParams.mode.getMediaId();
        String integrityCloudId = playbackParams.integrityCloudId;

        Map<String, String> param = new HashMap<>();
        if (null != packageName) {
            param.put("packageName", packageName);
        }
        param.put("wrapped", "wrapped");
        if (null != otp) {
            param.put("otp", otp);
        }
        if (null != playbackInfo) {
            param.put("playbackInfo", playbackInfo);
        }
        if (null != playerViewId) {
            param.put("playerViewId", playerViewId);
        }
        if (null != videoId) {
            param.put("videoId", videoId);
        }
        param.put("l3EnforcementValue", l3_enforcement ? "true" : "false");

        if (null != integrityCloudId) {
            param.put("integrityCloudId", integrityCloudId);
        }
        if (null != href) {
            param.put("href", href);
        }
        if (null != userAgent) {
            param.put("userAgent", userAgent);
        }
        if (null != fallbackLicenseServerArray) {
            param.put("fallbackLicenseServerArray", fallbackLicenseServerArray);
        }

        UUID uuid = C.WIDEVINE_UUID;
        return new MediaItem.DrmConfiguration.Builder(uuid)
                .setLicenseUri(licenseUrl)
                .setLicenseRequestHeaders(param)
                .build();
    }

    /**
     * Offline playback with a stored license uses the key set id from the download; streaming, and
     * offline media that uses an online license, send header-based requests. Both send requests to
     * mpdUrl.
     */
    private MediaItem.DrmConfiguration buildRequestFor(final String userAgent, final PlayerUtils.WidevineLevel wvLevel) {
        MediaItem.DrmConfiguration drmConfig;
        if (playbackRequest.mode.isOffline() && !playbackRequest.mode.usesOnlineLicense()) {
            drmConfig = buildOfflineLicenseRequest(offlineKeys, mpdUrl, wvLevel);
        } else {
            drmConfig = buildLicenseRequest(userAgent, mpdUrl, playbackRequest, wvLevel);
        }
        return drmConfig;
    }

    /**
     * Passes the stored key set id through setKeySetId and sends fixed failOnKeyRequestWithExpiry
     * and offlinePlayback markers plus a fixed user agent instead of the caller's.
     */
    private MediaItem.DrmConfiguration buildOfflineLicenseRequest(final byte[] keyId, final String licenseUrl, final PlayerUtils.WidevineLevel wvLevel) {
        UUID uuid = C.WIDEVINE_UUID;
        final String packageName = Logger.getPackageName(context);
        boolean l3_enforcement = false;
        if (wvLevel == PlayerUtils.WidevineLevel.L3 || (playbackRequest.metaJson != null && Logger.isEnforceAl3(playbackRequest.metaJson))) {
            l3_enforcement = true;
        }

        String otp = playbackRequest.initParams.authToken;
        String playbackInfo = playbackRequest.initParams.videoId;
        String playerViewId = playbackRequest.playerViewId;
        // Here videoId comes from the referrer rather than from the mode's media id.
        String videoId = playbackRequest.initParams.referrer;

        Map<String, String> param = new HashMap<>();
        if (null != packageName) {
            param.put("packageName", packageName);
        }
        param.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
        param.put("wrapped", "wrapped");

        if (null != otp) {
            param.put("otp", otp);
        }
        if (null != playbackInfo) {
            param.put("playbackInfo", playbackInfo);
        }
        if (null != playerViewId) {
            param.put("playerViewId", playerViewId);
        }
        if (null != videoId) {
            param.put("videoId", videoId);
        }

        param.put("l3EnforcementValue", l3_enforcement ? "true" : "false");
        param.put("userAgent", "VdoDash");
        param.put("offlinePlayback", "offlinePlayback");

        return new MediaItem.DrmConfiguration.Builder(uuid)
                .setLicenseUri(licenseUrl)
                .setLicenseRequestHeaders(param)
                .setKeySetId(keyId)
                .build();
    }

    /**
     * Used only for offline source errors. A FileDataSourceException whose cause chain holds a
     * FileNotFoundException gives 5161, meaning the file could not be opened; any other file error
     * gives 5160. A non-file exception gives 5161 only when its message exactly equals the
     * placeholder text.
     */
    private int mapSourceErrorCode(final Exception cause) {
        if (cause instanceof FileDataSource.FileDataSourceException) {
            Throwable cause1 = cause;
            boolean fileOpenFailure = false;
            while (cause1 != null) {
                if (cause1 instanceof FileNotFoundException) {
                    fileOpenFailure = true;
                    break;
                }
                cause1 = cause1.getCause();
            }
            if (fileOpenFailure) {
                return 5161;
            }
            return 5160;
        }
        if ("PlaceholderDataSource cannot be opened".equals(cause.getMessage())) {
            return 5161;
        }
        return 5160;
    }

    /**
     * Classifies a DRM session failure by its cause, unwrapping a MediaDrmCallbackException to its
     * nested cause. For LicenseFetcher failures the code depends on whether the key request or
     * another request failed, and on the HTTP status class. Example: a key request answered with
     * 403 gives 2005, and a non-key request with 503 gives 6179. A missing or unrecognised cause
     * falls back to 1250.
     */
    private static Pair mapDrmErrorPair(final DrmSession.DrmSessionException sourceException) {
        final Throwable cause = sourceException.getCause();
        int finalCode;

        if (cause == null) {
            finalCode = 1250;
        } else {
            if (cause instanceof NotProvisionedException) {
                finalCode = 1253;
            } else if (cause instanceof ResourceBusyException) {
                finalCode = 6161;
            } else if (cause instanceof MediaDrmCallbackException) {
                final Throwable nested = cause.getCause();
                if (nested instanceof KeysExpiredException) {
                    finalCode = 6187;
                } else if (nested instanceof LicenseFetcher.LicenseException) {
                    final LicenseFetcher.LicenseException le = (LicenseFetcher.LicenseException) nested;
                    final boolean isKeyError = (le.requestType == LicenseFetcher.RequestType.KEY);
                    final Throwable cause2 = nested.getCause();
                    if (cause2 instanceof HttpDataSource.InvalidResponseCodeException) {
                        int responseCode = ((HttpDataSource.InvalidResponseCodeException) cause2).responseCode;
                        if (responseCode >= 400 && responseCode < 500) {
                            finalCode = isKeyError ? 2005 : 6178;
                        } else if (responseCode >= 500 && responseCode < 600) {
                            finalCode = isKeyError ? 5152 : 6179;
                        } else {
                            finalCode = isKeyError ? 5153 : 6197;
                        }
                    } else if (cause2 instanceof SSLHandshakeException) {
                        finalCode = 5154;
                    } else if (cause2 instanceof IOException) {
                        finalCode = isKeyError ? 5151 : 6198;
                    } else if (le.errorCode > 0) {
                        return Pair.create(le.errorCode, le.errorMessage);
                    } else {
                        // Without an HTTP exception the status stored on the LicenseException
                        // decides; statuses outside 4xx and 5xx give 5150 or 6177 here, not the
                        // 5153 or 6197 used above.
                        final int responseCode = le.httpStatus;
                        if (responseCode >= 400 && responseCode < 500) {
                            finalCode = isKeyError ? 2005 : 6178;
                        } else if (responseCode >= 500 && responseCode < 600) {
                            finalCode = isKeyError ? 5152 : 6179;
                        } else {
                            finalCode = isKeyError ? 5150 : 6177;
                        }
                    }
                } else {
                    finalCode = 1250;
                }
            } else if (cause instanceof MediaCryptoException) {
                finalCode = 6163;
            } else if (cause instanceof DeniedByServerException) {
                finalCode = 6164;
            } else if (cause instanceof MediaDrm.MediaDrmStateException) {
                // Each known MediaDrm failure phrase selects its own code, checked in this order;
                // a null or unknown message gives 6156.
                final String message = cause.getMessage();
                if (message != null && message.contains("Failed to get provision request")) {
                    finalCode = 6176;
                } else if (message != null && message.contains("Failed to handle provision response")) {
                    finalCode = 6181;
                } else if (message != null && message.contains("Failed to get key request")) {
                    finalCode = 6166;
                } else if (message != null && message.contains("Failed to handle key response")) {
                    finalCode = 6172;
                } else if (message != null && message.contains("Failed to restore keys")) {
                    finalCode = 6186;
                } else {
                    finalCode = 6156;
                }
            } else if (cause instanceof MediaDrmResetException) {
                finalCode = 6157;
            } else if (cause instanceof IllegalStateException) {
                final String message = cause.getMessage();
                // An unsupported-scheme message is folded into the generic 1250; other illegal
                // states give 6155.
                if (message != null && message.contains("Media does not support uuid")) {
                    finalCode = 1250;
                } else {
                    finalCode = 6155;
                }
            } else {
                finalCode = 1250;
            }
        }
        return errorPair(finalCode);
    }

    /**
     * Cuts at the first "/wv", so "a/b/wv/c" becomes "a/b". An absent marker throws
     * IllegalArgumentException, which loadMedia reports as 4101.
     */
    private static String stripWvSuffix(String url) {
        int index = url.indexOf("/wv");
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        return url.substring(0, index);
    }

    /**
     * Returns null when no href was ever stored, and buildLicenseRequest then omits the header.
     */
    private String loadSavedHref() {
        final SharedPreferences savedPrefs = context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE);
        return savedPrefs.getString("href", null);
    }

    /**
     * Title and duration are required; a missing description becomes "NA". Duration must be a
     * whole number of seconds as a string: "90" gives 90000 ms, while "12.5" throws
     * NumberFormatException, which loadMedia reports as 3100.
     */
    private void parseMetadata2(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);

        mediaTitle = jsonObj.getString("title");
        mediaDescription = jsonObj.has("description") ? jsonObj.getString("description") : "NA";
        String duration = jsonObj.getString("duration"); //in seconds
        int videoDuration = Integer.parseInt(duration);
        durationMs = videoDuration * 1000;
    }

    /**
     * An existing default handler is left in place, so this never replaces cookies set up
     * elsewhere.
     */
    private void installCookieHandler() {
        if (null == CookieHandler.getDefault()) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    protected void prepareOfflineSource() {
        OfflineLicenseHelper mediaDrmSession = null;
        long licenseDuration = -1;
        long playbackDuration = -1;
        try {
            mediaDrmSession = OfflineLicenseHelper.newWidevineInstance(mpdUrl, new DefaultHttpDataSource.Factory().setUserAgent("VdoDash"), new DrmSessionEventListener.EventDispatcher());
            Pair<Long, Long> licenseDurationRemaining = mediaDrmSession.getLicenseDurationRemainingSec(offlineKeys);
            licenseDuration = licenseDurationRemaining.first;
            playbackDuration = licenseDurationRemaining.second;
            Logger.debug("VdoDash", "lic rem " + licenseDuration + ", playback " + playbackDuration);
            mediaDrmSession.release();
        } catch (Exception ex) {
            Logger.error("VdoDash", Log.getStackTraceString(ex));
        }

        try {
            EventReporter.reportLicenseDuration(analytics, licenseDuration, playbackDuration);
        } catch (Exception ex) {
            Logger.error("VdoDash", Log.getStackTraceString(ex));
        }
    }

    @Override
    public PlayerOption getPlayerOption() {
        // Returns the options built in loadMedia, or a default PlayerOption if building them
        // failed.
        return capabilities;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void stop() {
        // The fields are cleared after the base stop so the next loadMedia starts with no leftover
        // URLs, keys or download request.
        super.stop();
        manifestUrl = null;
        mpdUrl = null;
        offlineKeys = null;
        offlineCache = null;
    }

    @Override
    protected void loadMedia(CalvaRix.PlaybackParams playbackParams) {
        String localMetaJson = null;
        try {
            parseMetadata2(playbackParams.metaJson);
            MetaParser metaParser = new MetaParser(playbackParams.metaJson);
            try {
                // Captions are cleared on every load; only streaming reads them from metadata,
                // while offline captions are added later from the download. A caption parse
                // failure is logged and loading continues.
                captions.clear();
                if (playbackParams.mode.isStreaming()) {
                    metaParser.parseCaptions(captions);
                }
            } catch (Exception jEx) {
                Logger.error("VdoDash", Log.getStackTraceString(jEx));
            }
            if (playbackParams.mode.isStreaming()) {
                manifestUrl = metaParser.getManifestUrl("dash");
            }
            // Despite its name, this local holds the Widevine license URL from the metadata, which
            // becomes mpdUrl below.
            localMetaJson = metaParser.getWidevineLicenseUrl();
        } catch (JSONException | NumberFormatException ex) {
            Logger.error("VdoDash", Log.getStackTraceString(ex));
            String defaultInfo = ErrorMessages.getErrorMessage(3100);
            final ErrorInfo info = new ErrorInfo(ex.getClass().getSimpleName(), -1, null, ex.getMessage());
            handler.obtainMessage(1, new ErrorEvent(3100, defaultInfo, info)).sendToTarget();
            return;
        }

        // Offline: resumeKey is the referrer. With an online license, mpdUrl is the license URL
        // cut at "/wv" and manifestUrl is empty. Otherwise mpdUrl keeps the full license URL, the
        // manifest path comes from ext_manf, and the stored key set id is Base64-decoded from
        // ext_k. Any failure here posts 4101.
        if (playbackParams.mode.isOffline()) {
            try {
                resumeKey = playbackParams.initParams.referrer;
                mpdUrl = playbackParams.mode.usesOnlineLicense() ? stripWvSuffix(localMetaJson) : localMetaJson;
                manifestUrl = playbackParams.mode.usesOnlineLicense() ? "" : new JSONObject(playbackParams.extJson).getString("ext_manf");

                if (playbackParams.cacheEntry != null) {
                    offlineCache = playbackParams.cacheEntry.request;
                }

                if (!playbackParams.mode.usesOnlineLicense()) {
                    offlineKeys = Base64.decode((new JSONObject(playbackParams.extJson)).getString("ext_k"), Base64.DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException ex) {
                Logger.error("VdoDash", Log.getStackTraceString(ex));
                String defaultInfo = ErrorMessages.getErrorMessage(4101);
                final ErrorInfo info = new ErrorInfo(ex.getClass().getSimpleName(), -1, null, ex.getMessage());
                handler.obtainMessage(1, new ErrorEvent(4101, defaultInfo, info)).sendToTarget();
                return;
            }
        } else {
            try {
                // Streaming: resumeKey is decoded from the video id, and mpdUrl is the license URL
                // up to "/wv".
                resumeKey = Logger.decodeVideoId(playbackParams.initParams.videoId);
                mpdUrl = stripWvSuffix(localMetaJson);
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException ex) {
                Logger.error("VdoDash", Log.getStackTraceString(ex));
                String defaultInfo = ErrorMessages.getErrorMessage(4101);
                final ErrorInfo info = new ErrorInfo(ex.getClass().getSimpleName(), -1, null, ex.getMessage());
                handler.obtainMessage(1, new ErrorEvent(4101, defaultInfo, info)).sendToTarget();
                return;
            }
        }

        Logger.debug("VdoDash", "[" + manifestUrl + ", " + mpdUrl + "]");
        // 2 marks offline and 1 streaming in the TrackKey.
        int playbackType = playbackParams.mode.isOffline() ? 2 : 1;
        mediaInfo = new TrackKey(playbackType, resumeKey, mediaTitle, mediaDescription, durationMs);

        installCookieHandler();

        try {
            MetaParser metaParser = new MetaParser(playbackParams.metaJson);
            // Any failure while building options falls back to a default PlayerOption, so it never
            // stops the load.
            String scrubPath = playbackParams.cacheEntry != null ? DownloadStatus.parseScrubPath(playbackParams.cacheEntry) : "";
            capabilities = metaParser.createPlayerConfigWithMeta(playbackParams.initParams.referrer, playbackParams.initParams.extras, scrubPath);
        } catch (Exception ex) {
            Logger.error("VdoDash", Log.getStackTraceString(ex));
            capabilities = new PlayerOption();
        }

        // Posted only after every field above is set.
        handler.obtainMessage(2).sendToTarget();
    }

    @Override
    protected ErrorEvent toPlaybackError(PlaybackException error) {
        ExoPlaybackException epError = (ExoPlaybackException) error;
        final String source;
        switch (epError.type) {
            case ExoPlaybackException.TYPE_RENDERER:
                source = "renderer";
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                source = "source";
                break;
            default:
                source = "unexpected";
                break;
        }

        Exception cause;
        int finalCode;
        String errorMsg = null;
        int httpStatusCode = -1;
        String httpStatusUrl = null;

        if (epError.type == ExoPlaybackException.TYPE_SOURCE) {
            cause = epError.getSourceException();
            if (cause instanceof DrmSession.DrmSessionException) {
                final Pair p = mapDrmErrorPair((DrmSession.DrmSessionException) cause);
                finalCode = (int) p.first;
                errorMsg = (String) p.second;
            } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                HttpDataSource.HttpDataSourceException httpError = (HttpDataSource.HttpDataSourceException) cause;
                try {
                    // When the request spec or its URI is absent, the NullPointerException is
                    // swallowed and the URL stays null, so the error counts as a non-manifest
                    // request.
                    final String uStr = httpError.dataSpec.uri.toString();
                    httpStatusUrl = uStr;
                } catch (NullPointerException ex) {
                    // request URL not available
                }
                // Only InvalidResponseCodeException carries a status; other HTTP failures keep -1
                // and fall to 5130 or 5114. Example: 404 on a URL containing "mpd" gives 5132, and
                // 503 on any other URL gives 5113.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException)
                    httpStatusCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode; //http status code
                if ((httpStatusUrl != null && httpStatusUrl.contains("mpd"))) {
                    if (httpStatusCode >= 400 && httpStatusCode < 500) {
                        finalCode = 5132;
                    } else if (httpStatusCode >= 500 && httpStatusCode < 600) {
                        finalCode = 5133;
                    } else {
                        finalCode = 5130;
                    }
                } else {
                    if (httpStatusCode >= 400 && httpStatusCode < 500) {
                        finalCode = 5112;
                    } else if (httpStatusCode >= 500 && httpStatusCode < 600) {
                        finalCode = 5113;
                    } else {
                        finalCode = 5114;
                    }
                }
            } else if (cause instanceof ParserException) {
                finalCode = 6130;
            } else if (playbackRequest.mode.isOffline()) {
                finalCode = mapSourceErrorCode(cause);
            } else {
                finalCode = 5110;
            }
        } else if (epError.type == ExoPlaybackException.TYPE_RENDERER) {
            cause = epError.getRendererException();
            if (cause instanceof DrmSession.DrmSessionException) {
                final Pair p = mapDrmErrorPair((DrmSession.DrmSessionException) cause);
                finalCode = (int) p.first;
                errorMsg = (String) p.second;
            } else if (cause instanceof MediaCodec.CryptoException) {
                final MediaCodec.CryptoException ce = (MediaCodec.CryptoException) cause;
                finalCode = mapCryptoErrorCode(ce);
            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                finalCode = 6122;
            } else {
                finalCode = 6120;
            }
        } else {
            cause = epError.getUnexpectedException();
            // Surface-related unexpected errors get 6121; all others get 6101.
            if (isSurfaceError(cause)) {
                finalCode = 6121;
            } else {
                finalCode = 6101;
            }
        }

        final ErrorInfo info = new ErrorInfo(source, httpStatusCode, httpStatusUrl, (cause != null ? Log.getStackTraceString(cause) : null));

        Logger.error("VdoDash", "epError: " + info.toString() + "--" + Log.getStackTraceString(epError));

        // No mapping in this class yields 2036 or 2039, so they can only come from a
        // server-supplied license error code.
        if (finalCode == 2036 || finalCode == 2039) {
            IntegrityTokenProviderHolder.getInstance(context).clearProvider();
        }

        // errorMsg is set only by the DRM mapping; every other code takes its message from
        // ErrorMessages.
        String errorMessage = null == errorMsg ? ErrorMessages.getErrorMessage(finalCode) : errorMsg;
        return new ErrorEvent(finalCode, errorMessage, info);
    }

    @Override
    protected MediaItem buildMediaSource(final Handler mainHandler, final String userAgent, final PlayerUtils.WidevineLevel wvLevel) {
        final Uri mediaUri = playbackRequest.mode.isOffline() ? Uri.fromFile(new File(manifestUrl)) : Uri.parse(manifestUrl);
        MediaItem.DrmConfiguration drmConfig = buildRequestFor(userAgent, wvLevel);
        MediaItem mediaItem;

        if (playbackRequest.mode.isOffline() && playbackRequest.cacheEntry != null) {
            mediaItem = offlineCache.toMediaItem().buildUpon().setMediaId(playbackRequest.initParams.referrer).setDrmConfiguration(drmConfig).build();

            // This local list shadows the captions field, so the field is written through
            // this.captions.
            final List<Pair<String, Caption>> captions = DownloadUtil.parseCaptions(offlineCache);

            for (final Pair<String, Caption> p : captions) {
                final Caption cap = p.second;
                // The caption's URL is replaced by the local file path from the download, keeping
                // its language, label, default flag and name.
                final Caption offCap = new Caption(p.first, cap.getLang(), cap.getLabel(), cap.isDefault(), cap.getCaptionName()); //caption file path
                final File f = new File(p.first);

                if (f.exists()) {
                    this.captions.add(offCap);
                }
            }
        } else {
            Uri uri = mediaUri;
            try {
                final Uri res = DashManifest.createDashUri(context, resumeKey, playbackRequest.metaJson, playbackRequest.initParams.token);
                if (res != null) {
                    uri = res;
                }
            } catch (Exception ex) {
                DbAdapter.getInstance(context).logCrashAsync(ex, null, true);
            }

            mediaItem = new MediaItem.Builder()
                    .setMediaId(playbackRequest.mode.getMediaId())
                    .setUri(uri)
                    .setMimeType("application/dash+xml")
                    .setDrmConfiguration(drmConfig)
                    .build();
        }

        // Without captions, the item is returned with no subtitle configurations.
        if (captions.isEmpty()) {
            return mediaItem;
        }

        try {
            ArrayList<MediaItem.SubtitleConfiguration> subTracks = new ArrayList<>();
            for (final Caption caption : captions) {
                final Uri subUri = Uri.parse(caption.getUrl());
                final MediaItem.SubtitleConfiguration sub = new MediaItem.SubtitleConfiguration.Builder(subUri)
                        .setMimeType("text/vtt")
                        .setLanguage(caption.getLang())
                        .setLabel(caption.getLabel())
                        .build();
                subTracks.add(sub);
            }

            return mediaItem.buildUpon().setSubtitleConfigurations(subTracks).build();
        } catch (Exception e) {
            Logger.error("VdoDash", Log.getStackTraceString(e));
            return mediaItem;
        }
    }

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Streaming: the DASH manifest URL from metadata. Offline: the local manifest path, or empty
     * when an online license is used.
     */
    private String manifestUrl;
    /**
     * Despite its name, this holds the Widevine license URL, and both license builders and the
     * offline duration query use it as the license URI.
     */
    private String mpdUrl;
    /**
     * Decoded stored key set id; set only for offline playback with a stored license.
     */
    private byte[] offlineKeys;
    /**
     * Download request of the offline cache entry, used to rebuild the media item and find caption
     * files.
     */
    private DownloadRequest offlineCache;
}
