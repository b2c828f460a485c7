/*
 * Plays an HLS stream described by a metadata JSON. loadMedia parses title, description, duration,
 * captions and the "h6" manifest URL, builds the TrackKey and PlayerOption, and sends handler
 * message 2 on success or message 1 with an ErrorEvent on failure. buildMediaSource later turns
 * the stored hlsUrl and captions into a MediaItem with VTT subtitles, so it depends on loadMedia
 * having succeeded first; stop clears hlsUrl. toPlaybackError maps media3 playback failures to
 * numeric error codes with details for reporting.
 */
package vdo.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.Download;

import app.download.DownloadStatus;
import app.model.PlayerOption;
import app.model.TrackKey;
import app.playback.VdoInitParams;
import app.playback.session.AnalyticsSession;
import fetch.ErrorMessages;
import fetch.MetaParser;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import app.model.Caption;

import org.json.JSONException;
import org.json.JSONObject;

import vdo.player.util.PlayerUtils;

import dash.Logger;

public final class NonSecurePlayer extends AbstractCalvaRix {
    /**
     * Shared by every instance; it is installed once as the process-wide cookie handler if none
     * exists, so cookies set by stream servers are sent back on later requests.
     */
    private static final CookieManager COOKIE_MANAGER = new CookieManager();
    private String hlsUrl;

    static {
        // Cookies are accepted only from the server that set them.
        COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public NonSecurePlayer(Context context, Player playbackListener, SurfaceView view, AnalyticsSession options) {
        super(context, playbackListener, view, options);
    }

    /**
     * Maps MediaCodec crypto error codes 1 to 5 onto 6190 to 6194 in order, for example 3 gives
     * 6192; any other code gives 6196.
     */
    private static int cryptoErrorCode(MediaCodec.CryptoException exception) {
        switch (exception.getErrorCode()) {
            case 1:
                return 6190;
            case 2:
                return 6191;
            case 3:
                return 6192;
            case 4:
                return 6193;
            case 5:
                return 6194;
            default:
                return 6196;
        }
    }

    /**
     * Missing "title" or "duration" throws JSONException, and a non-numeric duration throws
     * NumberFormatException; loadMedia turns both into error 3100.
     */
    private void parseMetadata2(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        mediaTitle = object.getString("title");
        mediaDescription = object.has("description") ? object.getString("description") : "NA";
        // The duration is given in seconds as a string, so "125" becomes 125000 ms.
        durationMs = Integer.parseInt(object.getString("duration")) * 1000;
    }

    private void installCookieHandler() {
        // An existing default handler is left in place, so one installed elsewhere in the app is
        // not replaced.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(COOKIE_MANAGER);
        }
    }

    @Override
    protected void prepareOfflineSource() {}

    @Override
    public PlayerOption getPlayerOption() {
        return capabilities;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing the URL means a stopped player needs a new loadMedia before buildMediaSource.
        hlsUrl = null;
    }

    @Override
    protected void loadMedia(CalvaRix.PlaybackParams result) {
        try {
            parseMetadata2(result.metaJson);
            MetaParser parser = new MetaParser(result.metaJson);
            try {
                // Captions from an earlier item are dropped first, so buildMediaSource never adds
                // stale subtitle tracks.
                captions.clear();
                // Captions are read only for unencrypted content or streaming modes.
                if (!result.initParams.isEncrypted || result.mode.isStreaming()) {
                    parser.parseCaptions(captions);
                }
            } catch (Exception ex) {
                // A caption failure is only logged; playback goes on with whatever captions are
                // present.
                Logger.error("NonSecurePlayer", Log.getStackTraceString(ex));
            }
            hlsUrl = parser.getManifestUrl("h6");
        } catch (JSONException | NumberFormatException ex) {
            Logger.error("NonSecurePlayer", Log.getStackTraceString(ex));
            // Metadata that cannot be parsed ends loading here with error 3100, so no TrackKey or
            // PlayerOption is built and message 2 is never sent.
            String message = ErrorMessages.getErrorMessage(3100);
            ErrorInfo details = new ErrorInfo(ex.getClass().getSimpleName(), -1, null, ex.getMessage());
            Message msg = handler.obtainMessage(1, new ErrorEvent(3100, message, details));
            msg.sendToTarget();
            return;
        }
        try {
            // A video id that cannot be decoded reports error 4101 and stops loading, just like a
            // metadata failure.
            resumeKey = Logger.decodeVideoId(result.initParams.videoId);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException ex) {
            Logger.error("NonSecurePlayer", Log.getStackTraceString(ex));
            String message = ErrorMessages.getErrorMessage(4101);
            ErrorInfo details = new ErrorInfo(ex.getClass().getSimpleName(), -1, null, ex.getMessage());
            Message msg = handler.obtainMessage(1, new ErrorEvent(4101, message, details));
            msg.sendToTarget();
            return;
        }
        // Type 2 is used only for encrypted content outside streaming mode; every other case uses
        // type 1.
        int type = result.initParams.isEncrypted && !result.mode.isStreaming() ? 2 : 1;
        mediaInfo = new TrackKey(type, resumeKey, mediaTitle, mediaDescription, durationMs);
        installCookieHandler();
        try {
            MetaParser parser = new MetaParser(result.metaJson);
            Download record = result.cacheEntry;
            // With no download record the config gets an empty string instead of scrub data.
            String recordJson = record != null ? DownloadStatus.parseScrubPath(record) : "";
            VdoInitParams params = result.initParams;
            capabilities = parser.createPlayerConfigWithMeta(params.referrer, params.extras, recordJson);
        } catch (Exception ex) {
            Logger.error("NonSecurePlayer", Log.getStackTraceString(ex));
            // Any config failure falls back to a default PlayerOption, so loading still completes.
            capabilities = new PlayerOption();
        }
        // Message 2 is sent only after the media info and options are set.
        Message msg = handler.obtainMessage(2);
        msg.sendToTarget();
    }

    @Override
    protected ErrorEvent toPlaybackError(PlaybackException error) {
        // Assumes the error is an ExoPlaybackException; its type picks the branch: 0 source, 1
        // renderer, anything else unexpected.
        ExoPlaybackException exception = (ExoPlaybackException) error;
        int type = exception.type;
        String source = type == 0 ? "source" : type == 1 ? "renderer" : "unexpected";
        int responseCode = -1;
        Exception cause;
        String url;
        int errorCode;
        if (type == 0) {
            cause = exception.getSourceException();
            if (cause instanceof HttpDataSource.HttpDataSourceException) {
                url = null;
                try {
                    url = ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException ex) {
                    // url stays unknown
                }
                // Only invalid response code errors carry a status; other HTTP failures keep -1
                // and fall to the generic codes.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }
                // playlist requests get their own codes
                if (url != null && url.contains("m3u8")) {
                    // For example, a 404 on a playlist gives 5132, a 503 gives 5133, and a
                    // playlist error with no status gives 5130.
                    if (responseCode >= 400 && responseCode < 500) {
                        errorCode = 5132;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5130;
                    }
                } else if (responseCode >= 400 && responseCode < 500) {
                    errorCode = 5112;
                } else if (responseCode >= 500 && responseCode < 600) {
                    errorCode = 5113;
                } else {
                    errorCode = 5114;
                }
            } else {
                // Non-HTTP source errors carry no URL: 6130 for parsing, 5162 for a missing file,
                // 5110 for the rest.
                if (cause instanceof ParserException) {
                    errorCode = 6130;
                } else if (cause instanceof FileNotFoundException) {
                    errorCode = 5162;
                } else {
                    errorCode = 5110;
                }
                url = null;
            }
        } else {
            if (type == 1) {
                cause = exception.getRendererException();
                if (cause instanceof MediaCodec.CryptoException) {
                    // Renderer failures use the crypto mapping above, 6122 when the decoder could
                    // not be created, and 6120 for the rest.
                    errorCode = cryptoErrorCode((MediaCodec.CryptoException) cause);
                } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = 6122;
                } else {
                    errorCode = 6120;
                }
            } else {
                cause = exception.getUnexpectedException();
                // isSurfaceError comes from the parent class; errors it accepts get 6121, all
                // other unexpected errors 6101.
                if (isSurfaceError(cause)) {
                    errorCode = 6121;
                } else {
                    errorCode = 6101;
                }
            }
            url = null;
        }
        // The details keep the full stack trace of the cause, or null when there is none.
        ErrorInfo details = new ErrorInfo(source, responseCode, url, cause != null ? Log.getStackTraceString(cause) : null);
        Logger.error("NonSecurePlayer", "epError: " + details.toString() + "--" + Log.getStackTraceString(exception));
        String message = ErrorMessages.getErrorMessage(errorCode);
        return new ErrorEvent(errorCode, message, details);
    }

    @Override
    protected MediaItem buildMediaSource(Handler callbackHandler, String licenseUrl, PlayerUtils.WidevineLevel callback) {
        Uri uri = Uri.parse(hlsUrl);
        MediaItem mediaItem = new MediaItem.Builder().setMediaId(playbackRequest.mode.getMediaId()).setUri(uri)
                .setMimeType("application/x-mpegURL").build();
        // Without captions the plain HLS item is returned as it is.
        if (captions.isEmpty()) {
            return mediaItem;
        }
        try {
            // Each caption becomes a WebVTT subtitle track with its language and label.
            List list = new ArrayList<>();
            for (Caption caption : (ArrayList<Caption>) captions) {
                Uri captionUri = Uri.parse(caption.getUrl());
                list.add(new MediaItem.SubtitleConfiguration.Builder(captionUri).setMimeType("text/vtt")
                        .setLanguage(caption.getLang()).setLabel(caption.getLabel()).build());
            }
            return mediaItem.buildUpon().setSubtitleConfigurations(list).build();
        } catch (Exception ex) {
            Logger.error("NonSecurePlayer", Log.getStackTraceString(ex));
            return mediaItem;
        }
    }
}
