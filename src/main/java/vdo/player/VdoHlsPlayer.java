/*
 * Streams HLS content whose manifest location comes from a metadata service. loadMedia resets
 * captions, builds player options and posts the metadata fetch to a private network thread.
 * fetchMeta decodes the Base64 JSON reply, stores the manifest URL, track details and cookies, and
 * forwards text overlays. It then signals the handler with message 2, or with message 1 and an
 * ErrorEvent on failure. buildMediaSource wraps manifestUrl and any captions into an HLS
 * MediaItem, toPlaybackError maps ExoPlayer failures to numeric codes, and release quits the
 * network thread.
 */
package vdo.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import fetch.ErrorMessages;
import fetch.MetaParser;

import dash.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import watermark.Watermark;

import vdo.player.util.PlayerUtils;

import app.download.DownloadStatus;
import app.model.Caption;
import app.model.PlayerOption;
import app.model.TrackKey;
import app.playback.session.AnalyticsSession;

public final class VdoHlsPlayer extends AbstractCalvaRix {

    /**
     * Shared by every instance of this class. It is limited to cookies from the originating server
     * and is installed by enableCookies only when no default handler exists.
     */
    private static final CookieManager cookieManager = new CookieManager();
    /**
     * Started in the constructor and quit in release. Metadata requests run on this thread, so the
     * blocking HTTP call stays off the thread that calls loadMedia.
     */
    private final HandlerThread networkThread = new HandlerThread("VdoHls:NetworkThread");
    private final Handler networkHandler;

    /**
     * Set by fetchMeta on the network thread and cleared by stop. It holds a URL only after a
     * successful fetch, and buildMediaSource parses it.
     */
    private String manifestUrl;
    /**
     * The decoded metadata JSON, also sent to analytics as an hlsMeta event.
     */
    private String metaJson;

    public VdoHlsPlayer(Context context, Player playerFactory,
                        SurfaceView surfaceView, AnalyticsSession analytics) {
        super(context, playerFactory, surfaceView, analytics);
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
    }

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private String readStream(InputStream is) throws IOException {
        // Joins lines without their line breaks, then closes the reader and with it the stream. It
        // is used for error bodies.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    private void storeCookies(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        // Expects the default handler to be a CookieManager, which enableCookies arranges when
        // none was set. Cookies are added without an associated URI.
        CookieManager manager = (CookieManager) CookieHandler.getDefault();
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies) {
            // Only the first cookie parsed from each header value is kept. A malformed value
            // throws IllegalArgumentException, which reaches reportMetaError as 3100, and then
            // message 2 is never sent.
            HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
            manager.getCookieStore().add(null, httpCookie);
        }
    }

    private void deliverCues(Watermark[] cues) {
        // The listener may be absent, and in that case the cues are dropped.
        CalvaRix.MetadataListener listener = metadataListenerRef.get();
        if (listener != null) {
            listener.onMetadata(cues);
        }
    }

    private void reportMetaError(CalvaRix.PlaybackParams params) {
        // Runs on the network thread and turns fetch failures into message 1. An IOException, such
        // as a failed connection, becomes 5124; bad Base64 or missing JSON fields become 3100.
        try {
            fetchMeta(params.initParams.token);
        } catch (IOException e) {
            Logger.error("VdoHls", "meta data error: " + Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.getErrorMessage(5124);
            ErrorInfo errorInfo = new ErrorInfo("IOException", -1, null, e.getMessage());
            handler.obtainMessage(1,
                    new ErrorEvent(5124, errorMessage, errorInfo)).sendToTarget();
        } catch (JSONException | IllegalArgumentException e) {
            Logger.error("VdoHls", "meta data error: " + Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.getErrorMessage(3100);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            handler.obtainMessage(1,
                    new ErrorEvent(3100, errorMessage, errorInfo)).sendToTarget();
        }
    }

    private static String extractErrorMessage(String encoded) {
        try {
            // Any failure, whether invalid Base64, text that isn't JSON or a missing message
            // field, returns null so the caller falls back to the stock message.
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            String decodedStr = new String(decoded);
            JSONObject json = new JSONObject(decodedStr);
            return json.getString("message");
        } catch (Exception ignored) {
            return null;
        }
    }

    private void fetchMeta(final String token) throws IOException, JSONException {
        // The token is appended to the query as is, and the URL then passes through
        // Logger.toServerUrl.
        String url = Logger.toServerUrl("https://meta.example/a/?p=hls&o=" + token);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        // getResponseCode performs the request. A connection failure throws IOException here,
        // before any message is sent.
        int responseCode = connection.getResponseCode();

        Logger.debug("VdoHls", "response code = "+ responseCode);
        Message msg;
        if (responseCode == 200) {
            // Lines are joined without separators before Base64 decoding, so a reply split across
            // lines decodes as one block.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            in.close();
            String data = new String(Base64.decode(response.toString(), Base64.DEFAULT));
            Logger.debug("response_decoded", data);
            // These fields are set before message 2 is sent. A missing url, id or title throws
            // JSONException partway, leaving the earlier fields updated.
            metaJson = data;
            JSONObject json = new JSONObject(data);
            String targetUrl = json.getString("url");
            Logger.debug("targetUrl", targetUrl);
            manifestUrl = targetUrl;
            resumeKey = json.getString("id");
            mediaTitle = json.getString("title");
            // A missing description becomes NA instead of failing.
            mediaDescription = json.has("description")  ? json.getString("description") : "NA";
            // Duration arrives as whole seconds in a string, so "90" becomes 90000 ms. A
            // non-numeric value, like a body that isn't Base64, is reported by reportMetaError as
            // 3100.
            durationMs =  Integer.parseInt(json.getString("duration")) * 1000;
            mediaInfo = new TrackKey(1, resumeKey, mediaTitle, mediaDescription,
                    durationMs);

            // Overlay and analytics failures are only logged, so they cannot prevent message 2.
            try {
                if (json.has("annotations")) parseAnnotations(json.getString("annotations"));
            } catch (Exception ex) {
                Logger.error("VdoHls", Log.getStackTraceString(ex));
            }

            try {
                reportHlsMeta(metaJson);
            } catch (Exception e) {
                Logger.error("VdoHls", Log.getStackTraceString(e));
            }

            // Cookies from the metadata reply are stored just before message 2, so they are
            // available to later requests that use the default cookie handler.
            storeCookies(connection.getHeaderFields());
            msg = handler.obtainMessage(2);
        } else {
            Logger.debug("VdoHls","meta call failed: " + responseCode);
            String stream = null;
            InputStream is = connection.getErrorStream();
            try {
                // A missing or unreadable error body becomes the placeholder text metaError.
                stream = is != null ? readStream(is) : "metaError";
            } catch (IOException e) {
                Logger.error("VdoHls", Log.getStackTraceString(e));
                stream = "metaError";
            }

            int errorCode;
            String errorMessage = null;
            // Only 4xx replies try the body's own message. For example, a 403 whose body decodes
            // to JSON with a message shows that text with 5122, a 503 gives 5123 with the stock
            // text, and a 302 gives 5120.
            if (responseCode >= 400 && responseCode < 500) {
                errorMessage = extractErrorMessage(stream);
                errorCode = 5122;
            } else if (responseCode >= 500 && responseCode < 600) {
                errorCode = 5123;
            } else {
                errorCode = 5120;
            }
            if (errorMessage == null) errorMessage = ErrorMessages.getErrorMessage(errorCode);

            // The ErrorInfo keeps the status, the request URL and the raw body.
            ErrorInfo errorInfo = new ErrorInfo("metaError", responseCode, url, stream);
            msg = handler.obtainMessage(1,
                    new ErrorEvent(errorCode, errorMessage, errorInfo));
        }
        msg.sendToTarget();
    }

    private void reportHlsMeta(String metaJson) {
        if(analytics != null) {
            analytics.addEvent("hlsMeta", metaJson);
        }
    }

    private void parseAnnotations(String data) throws JSONException {
        Watermark[] cues = Logger.parseTextOverlays(data);
        // An empty overlay array posts nothing. Otherwise delivery is posted to handler, so the
        // listener runs on that handler's thread and not on the network thread.
        if(cues.length== 0) return;
        handler.post(() -> deliverCues(cues));
    }

    private void enableCookies() {
        // The default handler is JVM-wide, and an existing one is kept.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    protected void prepareOfflineSource() {
        // no source initialization needed for hls.
    }

    @Override
    public PlayerOption getPlayerOption() {
        return capabilities;
    }

    @Override
    public void release() {
        super.release();
        // Quitting after super.release drops any metadata fetch still queued. A quit HandlerThread
        // cannot be started again.
        networkThread.quit();
    }

    @Override
    public void stop() {
        super.stop();
        // After these are cleared, building a new item needs a new loadMedia and fetch.
        manifestUrl = null;
        metaJson = null;
    }

    @Override
    protected void loadMedia(CalvaRix.PlaybackParams params) {
        try {
            // Captions are reset on every load and refilled only when streaming. A JSON failure
            // leaves the list empty.
            captions.clear();
            if (params.mode.isStreaming()) {
                MetaParser metaParser = new MetaParser(params.metaJson);
                metaParser.parseCaptions(captions);
            }
        } catch (Exception e) {
            Logger.error("VdoHls", Log.getStackTraceString(e));
        }

        // Cookies are installed before the fetch is posted, so storeCookies finds this
        // CookieManager when no default was set before.
        enableCookies();
        try {
            MetaParser metaParser = new MetaParser(params.metaJson);
            // Offline entries supply a scrub path from the download record. Otherwise an empty
            // path is passed.
            String scrubPath = params.cacheEntry != null ? DownloadStatus.parseScrubPath(params.cacheEntry) : "";
            capabilities = metaParser.createPlayerConfigWithMeta(params.initParams.referrer, params.initParams.extras, scrubPath);
        } catch (Exception e) {
            Logger.error("VdoHls", Log.getStackTraceString(e));
            capabilities = new PlayerOption();
        }

        // loadMedia returns at once. The result arrives later through handler as message 2 or
        // message 1.
        networkHandler.post(() -> reportMetaError(params));
    }

    @Override
    protected ErrorEvent toPlaybackError(PlaybackException error) {
        // The cast requires an ExoPlaybackException. Types 0 and 1 are source and renderer
        // failures, and every other type is handled as unexpected.
        ExoPlaybackException epe = (ExoPlaybackException) error;
        String type;
        Exception e = null;
        String httpUrl = null;
        int statusCode = -1;
        int errorCode;

        switch (epe.type) {
            case 0:
                type = "source";
                e = epe.getSourceException();
                // Here DRM session and file source errors have no branch of their own and end in
                // the generic 5110.
                if (e instanceof HttpDataSource.HttpDataSourceException) {
                    try {
                        httpUrl = ((HttpDataSource.HttpDataSourceException) e).dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                        // the request uri may be absent
                    }
                    if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                        statusCode = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
                    }
                    // For example, a 404 on a URL containing m3u8 gives 5132. A playlist failure
                    // without a response code keeps status -1 and gives 5130.
                    if (httpUrl != null && httpUrl.contains("m3u8")) {
                        if (statusCode >= 400 && statusCode < 500) {
                            errorCode = 5132;
                        } else if (statusCode >= 500 && statusCode < 600) {
                            errorCode = 5133;
                        } else {
                            errorCode = 5130;
                        }
                    } else {
                        if (statusCode >= 400 && statusCode < 500) {
                            errorCode = 5112;
                        } else if (statusCode >= 500 && statusCode < 600) {
                            errorCode = 5113;
                        } else {
                            errorCode = 5114;
                        }
                    }
                } else if (e instanceof ParserException) {
                    errorCode = 6130;
                } else {
                    errorCode = 5110;
                }
                break;
            case 1:
                e = epe.getRendererException();
                type = "renderer";
                if (e instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = 6122;
                } else {
                    errorCode = 6120;
                }
                break;
            default:
                type = "unexpected";
                e = epe.getUnexpectedException();
                if (isSurfaceError(e)) {
                    errorCode = 6121;
                } else {
                    errorCode = 6101;
                }
                break;
        }

        // The trace is left null when the cause is missing.
        ErrorInfo errorInfo = new ErrorInfo(type, statusCode, httpUrl,
                e != null ? Log.getStackTraceString(e) : null);

        Logger.error("VdoHls", "epError: " + errorInfo + "--" + Log.getStackTraceString(epe));
        String errorMessage = ErrorMessages.getErrorMessage(errorCode);
        return new ErrorEvent(errorCode, errorMessage, errorInfo);
    }

    @Override
    protected MediaItem buildMediaSource(Handler mainHandler,
                                    String userAgent,
                                    PlayerUtils.WidevineLevel widevineLevel) {
        // The explicit MIME type marks the item as HLS even when the URL has no m3u8 extension.
        Uri manifestUri = Uri.parse(manifestUrl);
        MediaItem base = new MediaItem.Builder()
                .setUri(manifestUri)
                .setMimeType("application/x-mpegURL")
                .build();

        // Subtitles are all or nothing: if any caption fails to build, the base item is returned
        // with no subtitles.
        if (captions.isEmpty()) return base;
        try {
            List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
            for (Caption ct : captions) {
                // Each caption becomes a side-loaded WebVTT track with its language and label.
                Uri uri = Uri.parse(ct.getUrl());
                subtitleConfigurations.add(
                        new MediaItem.SubtitleConfiguration.Builder(uri)
                                .setMimeType("text/vtt")
                                .setLanguage(ct.getLang())
                                .setLabel(ct.getLabel())
                                .build()
                );
            }
            return base.buildUpon().setSubtitleConfigurations(subtitleConfigurations).build();
        } catch (Exception e) {
            Logger.error("VdoHls", Log.getStackTraceString(e));
            return base;
        }
    }
}
