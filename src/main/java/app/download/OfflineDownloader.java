/*
 * Runs a two-step offline download setup: a metadata fetch for a video, then an options fetcher
 * fed with the metadata response. Each start method derives whichever of video id and playbackInfo
 * it lacks, stores the request in shared fields, then posts the metadata fetch to the main thread.
 * The metadata callback reads those fields when it starts the options fetcher, and maps failures
 * to error codes for the listener. release detaches the listener and stops both fetchers.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import app.model.PlayerError;

import app.offline.db.DashOptionsFetcher;

import app.playback.session.DownloadSessionManager;

import dash.Logger;

import fetch.ErrorMessages;
import fetch.MetaFetcher;

public final class OfflineDownloader {

    private final Context context;

    private String otp;
    private String playbackInfo;
    private String extraParam;
    /**
     * Both start methods pass this field's own value to setRequest, so it stays en.
     */
    private String language = "en";
    private DashOptionsFetcher downloader;
    private MetaFetcher metadataFetcher;
    private OfflineDownloader.Listener listener;
    private final MetaFetcher.Listener metadataCallback = new MetaFetcher.Listener() {
        @Override
        public void onSuccess(Object tag, int status, String response, long requestId, String requestType, String url) {
            // Stops any previous options fetcher before replacing it with one built from this
            // response and the stored request fields.
            if (downloader != null)
                downloader.stop();
            downloader = new DashOptionsFetcher();
            downloader.start(context, playbackInfo, otp, response, extraParam, listener);
        }

        @Override
        public void onFailure(Object tag, int status, String response, Throwable error, String requestType, String url) {
            int errorCode;
            // The HTTP status is checked before the error type. 404 gives 5127, and 503 gives 5128
            // even with an IOException. A status outside 400–599 gives 5129 for an IOException and
            // 5126 otherwise.
            if (status >= 400 && status < 500) {
                errorCode = 5127;
            } else if (status >= 500 && status < 600) {
                errorCode = 5128;
            } else if (error instanceof IOException) {
                errorCode = 5129;
            } else {
                errorCode = 5126;
            }

            PlayerError playbackError = new PlayerError(errorCode, ErrorMessages.getErrorMessage(errorCode), status);
            notifyError(playbackError);
        }

        @Override
        public void onRetry(Object tag, int status, String response, boolean willRetry) {
            DownloadSessionManager.getInstance().addMetaFailure(status, response, willRetry);
        }
    };

    public OfflineDownloader(Context context) {
        this.context = context;
    }

    public void startWithPlaybackInfo(String otp, String playbackInfo, String extraParam, OfflineDownloader.Listener listener) {
        String videoId;
        try {
            // Throws IllegalArgumentException when playbackInfo cannot be decoded into a video id.
            videoId = Logger.decodeVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        setRequest(otp, videoId, playbackInfo, extraParam, language, listener);
    }

    public void startWithVideoId(String otp, String videoId, String extraParam, OfflineDownloader.Listener listener) {
        String playbackInfo;
        try {
            playbackInfo = Logger.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
        setRequest(otp, videoId, playbackInfo, extraParam, language, listener);
    }

    private void setRequest(String otp, String videoId, String playbackInfo, String extraParam, String language, Listener listener) {
        this.otp = otp;
        this.listener = listener;
        this.extraParam = extraParam;
        this.playbackInfo = playbackInfo;
        this.language = language;

        startFetch(videoId, extraParam, language);
    }

    private void notifyError(PlayerError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void startFetch(String videoId, String extraParam, String language) {
        // Any metadata fetch already running is stopped first, and the new fetch is posted to the
        // main looper rather than run on the calling thread.
        if (metadataFetcher != null)
            metadataFetcher.stop();
        metadataFetcher = new MetaFetcher(context);

        new Handler(Looper.getMainLooper()).post(() -> fetchMetadata(videoId, extraParam, language));
    }

    private void fetchMetadata(String videoId, String extraParam, String language) {
        // The URL is the meta path plus the video id. /player/ and extraParam are appended only
        // when extraParam is non-empty, giving for example .../meta/abc/player/xyz.
        String path = "https://" + "api.example" + "/" + "api" + "/" + "meta" + "/" + videoId;
        String apiUrl = path;
        if (extraParam != null && !extraParam.isEmpty())
            apiUrl = apiUrl + "/" + "player" + "/" + extraParam;
        metadataFetcher.start(apiUrl, language, new Object(), metadataCallback);
    }

    public void release() {
        // Clearing the listener first means notifyError drops any failure callback that arrives
        // later.
        this.listener = null;

        if (metadataFetcher != null)
            metadataFetcher.stop();

        if (downloader != null)
            downloader.stop();
    }

    public interface Listener {

        void onSuccess(DownloadRequestBase request);

        void onError(PlayerError error);

    }

}
