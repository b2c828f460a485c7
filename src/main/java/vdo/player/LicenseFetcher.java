/*
 * Supplies the DRM callback that media3 calls for provisioning and license requests. Provisioning
 * always goes to the delegate. Key requests fail at once in offline mode, go to the delegate when
 * not wrapped, and are otherwise posted as JSON by this class: executeKeyRequest builds a token
 * body, requestWithFallback tries the wrappingKey URL and then each fallbackUrls entry merged into
 * it, and postLicenseRequest sends it over TLS using a trust store read from the app's raw
 * resources. Failures reach media3 as a LicenseException inside a MediaDrmCallbackException, and
 * LicenseRetryPolicy reads that exception's retryable flag to decide whether to retry.
 */
package vdo.player;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import device.DeviceInfo;

import fetch.ErrorDetail;

import app.integrity.IntegrityRequest;
import app.integrity.IntegrityTokenResult;
import app.integrity.PlayIntegrityHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.R;

import vdo.player.util.ErrorMessageCatalog;

import dash.Logger;

public class LicenseFetcher implements MediaDrmCallback {

    private final Resources resources;
    private final String serverUrl;
    private final boolean offline;
    /**
     * In wrapped mode this string is the URL of the first license attempt and the base that every
     * fallback entry is merged into, which is why the constructors reject an empty value when
     * wrapped is set.
     */
    private final String wrappingKey;
    /**
     * Raw list whose elements are cast to String one by one in requestWithFallback; an empty list
     * means only the wrappingKey URL is tried.
     */
    private final ArrayList fallbackUrls;
    /**
     * Chooses the request path: false hands key requests to delegate, true builds and posts the
     * JSON body here.
     */
    private final boolean wrapped;
    private final String clientId;
    private final String contentId;
    private final String playbackToken;
    private final IntegrityRequest licenseInfo;
    private final MediaDrmCallback delegate;
    private final LicenseEventListener listener;
    private DeviceInfo deviceInfo;
    /**
     * Passed into the request body; the shorter constructor leaves it null.
     */
    private String sessionId = null;
    /**
     * Only forwarded to the listener with each license response, so it ties timing reports to a
     * session.
     */
    private String sessionKey;

    public LicenseFetcher(Resources resources,
                          String serverUrl, boolean offline, boolean wrapped, String clientId, String contentId,
                          String playbackToken, IntegrityRequest licenseInfo, String wrappingKey,
                          ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseEventListener listener, DeviceInfo deviceInfo) {

        // Fails early, so the first fallback attempt never posts to an empty or null URL.
        if (wrapped && Logger.isNullOrEmpty(wrappingKey)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }

        this.resources = resources;
        this.serverUrl = serverUrl;
        this.offline = offline;
        this.wrappingKey = wrappingKey;
        this.fallbackUrls = fallbackUrls;
        this.wrapped = wrapped;
        this.clientId = clientId;
        this.contentId = contentId;
        this.playbackToken = playbackToken;
        this.licenseInfo = licenseInfo;
        this.delegate = delegate;
        this.listener = listener;
        this.sessionKey = null;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Same as the first constructor, but also takes the session id that goes into the request body
     * and the session key that goes to the listener.
     */
    public LicenseFetcher(Resources resources,
                          String serverUrl, boolean offline, boolean wrapped, String clientId, String contentId,
                          String playbackToken, IntegrityRequest licenseInfo, String wrappingKey,
                          ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseEventListener listener,
                          String sessionId, String sessionKey, DeviceInfo deviceInfo) {

        if (wrapped && Logger.isNullOrEmpty(wrappingKey)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }

        this.resources = resources;
        this.serverUrl = serverUrl;
        this.offline = offline;
        this.wrappingKey = wrappingKey;
        this.fallbackUrls = fallbackUrls;
        this.wrapped = wrapped;
        this.clientId = clientId;
        this.contentId = contentId;
        this.playbackToken = playbackToken;
        this.licenseInfo = licenseInfo;
        this.delegate = delegate;
        this.listener = listener;
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.deviceInfo = deviceInfo;
    }

    /**
     * media3 needs a MediaDrmCallbackException, so errors with no real request behind them are
     * wrapped with an empty URI, no headers and zero bytes loaded; the cause carries the real
     * error.
     */
    private static MediaDrmCallbackException toCallbackException(Throwable cause) {
        Uri uri = Uri.EMPTY;
        return new MediaDrmCallbackException(new DataSpec.Builder().setUri(uri).build(), uri, new HashMap<>(), 0L, cause);
    }

    // reads the body, or the error body for non-2xx responses
    private static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder builder = new StringBuilder();
        InputStream stream;
        // The status is compared as text, so any 2xx code such as 204 reads the normal stream and
        // every other code reads the error stream.
        if (String.valueOf(connection.getResponseCode()).startsWith("2")) {
            stream = new BufferedInputStream(connection.getInputStream());
        } else {
            stream = new BufferedInputStream(connection.getErrorStream());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        // readLine drops line breaks, so a multi-line body comes back as one joined string; this
        // is harmless for the JSON parsed later.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        stream.close();
        return builder.toString();
    }

    /**
     * The body is written before connect is called, and the socket factory comes from the given
     * context, so only certificates accepted by its trust managers pass the handshake.
     */
    private static HttpsURLConnection openPostConnection(String url, String body, SSLContext sslContext) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("vdo-sdk", "Aegis/1.28.6");
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        writer.write(body);
        writer.flush();
        writer.close();
        connection.connect();
        return connection;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        try {
            // Provisioning is never sent through the wrapped path, whatever wrapped or offline
            // say.
            return delegate.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException ex) {
            // Rewraps the delegate's failure so the cause becomes a PROVISION LicenseException
            // while the original data spec, redirect URI, headers and byte count are kept.
            LicenseException cause = new LicenseException(RequestType.PROVISION, ex);
            throw new MediaDrmCallbackException(ex.dataSpec, ex.uriAfterRedirects, ex.responseHeaders, ex.bytesLoaded, cause);
        } catch (Exception ex) {
            throw toCallbackException(new LicenseException(RequestType.PROVISION, ex));
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        // Offline playback may not fetch new keys; reporting expired keys makes media3 treat the
        // stored license as unusable.
        if (offline) {
            throw toCallbackException(new KeysExpiredException());
        }
        try {
            if (!wrapped) {
                return this.delegate.executeKeyRequest(uuid, request);
            }
            JSONObject object = new JSONObject();
            // An integrity token is requested only when a cloud project number is set; otherwise
            // null goes into the body.
            IntegrityTokenResult integrityToken = licenseInfo.getCloudProjectNumber() != null && !licenseInfo.getCloudProjectNumber().isEmpty()
                    ? new PlayIntegrityHelper(licenseInfo).awaitResult() : null;
            // The whole request, including the DRM challenge bytes from request.getData(), is
            // packed by Logger.buildLicenseRequestBody into one "token" field.
            object.put("token", Logger.buildLicenseRequestBody(this.serverUrl, clientId, contentId, playbackToken, sessionId,
                    integrityToken, request.getData(), deviceInfo));
            final String body = object.toString();
            final String videoId = Logger.decodeVideoId(contentId);
            final long startTime = System.currentTimeMillis();
            // The elapsed time covers every fallback attempt, not just the one that succeeded.
            final String response = requestWithFallback(body);
            final long elapsedMs = System.currentTimeMillis() - startTime;
            LicenseEventListener listener = this.listener;
            if (listener != null) {
                // The first argument is false because this response came from the network.
                listener.onLicenseResponse(false, videoId, sessionKey, response, elapsedMs);
            }
            // The server must answer with JSON holding a Base64 "license" field; a missing field
            // throws JSONException, which the KEY handler below wraps.
            return Base64.decode(new JSONObject(response).getString("license"), 2);
        } catch (LicenseException ex) {
            throw toCallbackException(ex);
        } catch (IOException | JSONException | CertificateException | NoSuchAlgorithmException | KeyStoreException
                | KeyManagementException ex) {
            // A failed TLS handshake is marked non-retryable, so LicenseRetryPolicy gives up
            // instead of repeating a handshake that fails the same way; other errors keep the
            // default error code of -1 and so stay retryable.
            throw toCallbackException(ex instanceof SSLHandshakeException
                    ? new LicenseException(RequestType.KEY, ex, false)
                    : new LicenseException(RequestType.KEY, ex));
        }
    }

    // tries the primary url first, then each fallback host in order
    protected String requestWithFallback(String body) throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // With two fallback URLs there are three attempts: the wrappingKey URL, then mergeUrl with
        // fallback 0, then mergeUrl with fallback 1.
        int fallbackCount = fallbackUrls.size();
        int attempts = fallbackCount + 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                return postLicenseRequest(attempt == 0
                        ? wrappingKey
                        : Logger.mergeUrl(wrappingKey, (String) fallbackUrls.get(attempt - 1)), body);
            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException
                    | KeyStoreException ex) {
                // a server-side error code is final, no other host is tried
                if (ex instanceof LicenseException && ((LicenseException) ex).errorCode != -1) {
                    throw ex;
                }
                // On the last attempt (index 2 in the example above) the error is thrown to the
                // caller instead of being swallowed.
                if (attempt >= fallbackCount) {
                    throw ex;
                }
            }
        }
        throw toCallbackException(new Exception());
    }

    protected String postLicenseRequest(String url, String body) throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // only certificates from the bundled trust store are accepted
        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // The trust store is rebuilt on every attempt, so each fallback host is checked against
        // the same bundled certificates.
        trustStore.load(this.resources.openRawResource(R.raw.license_truststore), "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        sslContext.init(null, trustManagers, new SecureRandom());

        // The response body is read for every status, so a failure body is available for parsing
        // below.
        HttpURLConnection connection = openPostConnection(url, body, sslContext);
        int responseCode = connection.getResponseCode();
        String response = readResponse(connection);
        // Only exactly 200 counts as success; any other status, including other 2xx codes, becomes
        // a LicenseException.
        if (responseCode == 200) {
            return response;
        }

        // -1 is the "no server code" marker: requestWithFallback keeps trying other hosts for it,
        // and the exception stays retryable.
        int errorCode = -1;
        String message = null;
        Exception cause = null;
        // Only a 403 body is parsed for a server code; any other status keeps -1, so the next
        // fallback host is still tried.
        if (responseCode == 403) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.has("code")) {
                    errorCode = object.getInt("code");
                }
                message = object.has("message") ? object.getString("message") : null;

                // a locally known message for the code takes precedence
                ErrorMessageCatalog registry = ErrorMessageCatalog.getInstance();
                // The catalog's messages are copied into a local map, so a missing catalog
                // instance just leaves the server message in place.
                Map map = new HashMap<>();
                if (registry != null) {
                    map.putAll(registry.getMessages());
                }
                // Example: a 403 body with code 1234 and a catalog entry for 1234 reports the
                // catalog's text instead of the server's message.
                if (map.containsKey(errorCode)) {
                    message = ((ErrorDetail) map.get(errorCode)).getMessage();
                }
            } catch (JSONException | NullPointerException ex) {
                // A body that is not valid JSON keeps the parse error as the cause; the error code
                // stays at whatever was read before the failure.
                cause = ex;
            }
        }
        throw new LicenseException(RequestType.KEY, errorCode, message, responseCode, cause);
    }

    /**
     * Receives each network license response with its video id, session key, raw body and
     * round-trip time.
     */
    public interface LicenseEventListener {
        void onLicenseResponse(boolean cached, String videoId, String sessionKey, String response, long elapsedMs);
    }

    /**
     * Extends IOException so requestWithFallback and media3 retry handling can catch it with other
     * I/O errors while it still carries the request type, server code and message, HTTP status and
     * retry decision.
     */
    public static class LicenseException extends IOException {
        public final RequestType requestType;
        public final int errorCode;
        public final String errorMessage;
        public final int httpStatus;
        public final boolean retryable;

        LicenseException(RequestType requestType, int errorCode, String errorMessage, int httpStatus, Throwable cause) {
            super(cause);
            this.requestType = requestType;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.httpStatus = httpStatus;
            // A positive server code marks a refusal that a retry cannot change; -1 and 0 stay
            // retryable.
            this.retryable = errorCode <= 0;
        }

        /**
         * Lets the caller set retryability directly instead of deriving it from the error code.
         */
        LicenseException(RequestType requestType, int errorCode, String errorMessage, int httpStatus, Throwable cause,
                Boolean retryable) {
            super(cause);
            this.requestType = requestType;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.httpStatus = httpStatus;
            this.retryable = retryable;
        }

        /**
         * Used for failures with no HTTP exchange: both the error code and the HTTP status are -1,
         * so the error is retryable.
         */
        LicenseException(RequestType requestType, Throwable cause) {
            this(requestType, -1, null, -1, cause);
        }

        LicenseException(RequestType requestType, Throwable cause, boolean retryable) {
            this(requestType, -1, null, -1, cause, retryable);
        }
    }

    /**
     * Tells whether a LicenseException came from provisioning or from a key request.
     */
    enum RequestType {
        PROVISION,
        KEY
    }

    /**
     * Install as the DRM load error policy so license errors marked non-retryable stop at once
     * while all other errors keep media3's default delays.
     */
    public static final class LicenseRetryPolicy extends DefaultLoadErrorHandlingPolicy {
        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo errorInfo) {
            IOException exception = errorInfo.exception;
            // non-retryable license errors are not retried
            if (exception instanceof LicenseFetcher.LicenseException && !((LicenseFetcher.LicenseException) exception).retryable) {
                // This value is media3's C.TIME_UNSET, which tells the loader not to retry.
                return -9223372036854775807L;
            }
            return super.getRetryDelayMsFor(errorInfo);
        }
    }
}
