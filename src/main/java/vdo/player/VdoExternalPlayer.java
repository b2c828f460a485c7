/*
 * Plays a media URI handed in by the caller rather than one it fetches. loadMedia parses a video
 * URI and an optional second URI from the init params, installs a process-wide cookie handler,
 * builds the player options from the meta JSON and then signals the handler with message 2.
 * buildMediaSource later turns the stored URIs into a MediaItem and attaches the second URI as a
 * Widevine license URI. toPlaybackError translates ExoPlayer failures into numeric error codes,
 * with an ErrorInfo that describes a source, renderer or unexpected cause.
 */
package vdo.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import fetch.ErrorMessages;
import fetch.MetaParser;

import dash.Logger;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import vdo.player.util.PlayerUtils;

import app.model.PlayerOption;
import app.playback.session.AnalyticsSession;

public final class VdoExternalPlayer extends AbstractCalvaRix {

    /**
     * Shared by every instance of this class. The static block limits it to cookies from the
     * originating server, and enableCookies installs it only if no default handler exists yet.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Written by loadMedia and read by buildMediaSource, so buildMediaSource sees these values
     * only after a successful parse in loadMedia.
     */
    private Uri videoUri;
    private Uri subtitleUri;

    public VdoExternalPlayer(Context context, Player playerFactory,
                             SurfaceView surfaceView, AnalyticsSession analytics) {
        super(context, playerFactory, surfaceView, analytics);
    }

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    // Maps a MediaCodec crypto error code to the player's error code.
    private static int cryptoErrorCode(MediaCodec.CryptoException ce) {
        // Codes 1 through 5 map in order to 6190 through 6194, so code 3 gives 6192. Any other
        // code, including 0 or a negative value, falls to 6196.
        switch (ce.getErrorCode()) {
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

    private void enableCookies() {
        // The default handler is JVM-wide. If another handler is already installed, it is kept and
        // this class's manager goes unused.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }


    @Override
    protected void prepareOfflineSource() {
        // no source initialization needed for external play.
    }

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
    }

    @Override
    protected void loadMedia(CalvaRix.PlaybackParams params) {
        try {
            // The video URI comes from the description field and the optional subtitle URI from
            // posterUrl, none for this load without one. If parsing fails, error 4101 is posted
            // and loading stops before cookies or config are touched.
            videoUri = Uri.parse(params.initParams.description);
            subtitleUri = params.initParams.posterUrl != null ? Uri.parse(params.initParams.posterUrl) : null;
        } catch (Exception e3) {
            Logger.error("VdoExternalPlayer", Log.getStackTraceString(e3));
            String errorMessage = ErrorMessages.getErrorMessage(4101);
            ErrorInfo errorInfo = new ErrorInfo(e3.getClass().getSimpleName(), -1, null, e3.getMessage());
            handler.obtainMessage(1, new ErrorEvent(4101, errorMessage, errorInfo)).sendToTarget();
            return;
        }

        enableCookies();

        // A broken or missing meta JSON does not stop loading: the error is logged and a default
        // PlayerOption takes its place.
        try {
            MetaParser metaParser = new MetaParser(params.metaJson);
            capabilities = metaParser.createPlayerConfig(params.initParams.referrer, params.initParams.extras);
        } catch (Exception e2) {
            Logger.error("VdoExternalPlayer", Log.getStackTraceString(e2));
            capabilities = new PlayerOption();
        }

        // Message 2 carries no payload and is sent after either config path. Failures use message
        // 1 with an ErrorEvent instead.
        handler.obtainMessage(2).sendToTarget();
    }

    @Override
    protected ErrorEvent toPlaybackError(PlaybackException error) {
        // The cast requires the reported error to be an ExoPlaybackException. Type 0 is a source
        // failure, type 1 is a renderer failure, and every other type is handled as unexpected.
        ExoPlaybackException epe = (ExoPlaybackException) error;
        String type;
        int errorCode;
        Exception e = null;
        String httpUrl = null;
        // Stays -1 unless the source error carries an HTTP response code.
        int statusCode = -1;

        switch (epe.type) {
            case 0:
                type = "source";
                e = epe.getSourceException();
                // DRM session failures are checked before any HTTP cause and always map to 5155.
                if (e instanceof DrmSession.DrmSessionException) {
                    errorCode = 5155;
                } else if (e instanceof HttpDataSource.HttpDataSourceException) {
                    try {
                        httpUrl = ((HttpDataSource.HttpDataSourceException) e).dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                        // the request uri may be absent
                    }
                    if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                        statusCode = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
                    }
                    // A URL containing m3u8 selects the playlist codes, and any other URL selects
                    // the media codes. For example, a 404 on a playlist gives 5132, a 503 on a
                    // segment gives 5113, and a failure with no status (-1) gives 5162 or 5114.
                    if (httpUrl != null && httpUrl.contains("m3u8")) {
                        if (statusCode >= 400 && statusCode < 500) {
                            errorCode = 5132;
                        } else if (statusCode >= 500 && statusCode < 600) {
                            errorCode = 5133;
                        } else {
                            errorCode = 5162;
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
                } else if (e instanceof FileDataSource.FileDataSourceException) {
                    errorCode = 5162;
                } else {
                    errorCode = 5110;
                }
                break;
            case 1:
                e = epe.getRendererException();
                type = "renderer";
                if (e instanceof MediaCodec.CryptoException) {
                    errorCode = cryptoErrorCode((MediaCodec.CryptoException) e);
                } else if (e instanceof MediaCodecRenderer.DecoderInitializationException) {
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

        // The ErrorInfo records the category, status, URL and the cause's stack trace. The log
        // line adds the full ExoPlaybackException trace.
        ErrorInfo errorInfo = new ErrorInfo(type, statusCode, httpUrl,
                Log.getStackTraceString(e));

        Logger.error("VdoExternalPlayer", "epError: " + errorInfo.toString() +
                "--" + Log.getStackTraceString(epe));
        String errorMessage = ErrorMessages.getErrorMessage(errorCode);
        return new ErrorEvent(errorCode, errorMessage, errorInfo);
    }

    @Override
    protected MediaItem buildMediaSource(Handler mainHandler,
                                    String userAgent,
                                    PlayerUtils.WidevineLevel widevineLevel) {
        // When subtitleUri is null, the item has no DRM configuration. Otherwise that URI becomes
        // the Widevine license URI for videoUri.
        MediaItem.DrmConfiguration subtitle = null;
        if (subtitleUri != null) {
            subtitle = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(subtitleUri).build();
        }
        return new MediaItem.Builder().setUri(videoUri).setDrmConfiguration(subtitle).build();
    }
}
