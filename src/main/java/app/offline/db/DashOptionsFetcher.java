/*
 * Resolves a content item's playback metadata into a DrmPlaybackInfo for offline download and
 * reports it, or a PlayerError, to an OfflineDownloader.Listener. start stores the inputs and
 * queues initialize on a worker thread. That thread builds the metadata and hands the protocol
 * choice to a short-lived thread, which posts requestManifest to the main looper. ManifestFetcher
 * then calls back onTracksExtracted or onError on this object. Each outcome shown is posted to the
 * looper of the thread that called start, and delivery is skipped once stop has cleared the
 * listener.
 */
package app.offline.db;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.download.DownloadRequestBase;
import app.download.OfflineDownloader;
import app.model.PlayerError;
import app.model.Caption;
import app.model.Chapter;
import app.model.TrackKey;

import dash.DashManifest;
import dash.Logger;

import fetch.ErrorMessages;
import fetch.MetaParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class DashOptionsFetcher implements ManifestFetcher.FetchCallback {
    private Context context;
    private String contentUrl;
    private String licenseToken;
    private MetaParser metadata;
    private String playbackInfo;
    private String token;
    private Handler callbackHandler;
    /**
     * Runs until stop quits it; after that, tasks posted to workerHandler, including the
     * initialize of a later start, are not run.
     */
    private final HandlerThread workerThread = new HandlerThread("OpF");
    private final Handler workerHandler;
    private OfflineDownloader.Listener callbacks = null;

    public DashOptionsFetcher() {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Returns "dash" only when the metadata lists that tech, has a non-null Widevine license URL
     * and Logger.isSecureDrmSupported holds; otherwise null, which requestManifest reports as
     * 1222. A JSONException while reading the license URL is swallowed and the loop goes on.
     */
    private String chooseProtocol(MetaParser meta) {
        String[] techs = meta.getTechs();
        Logger.debug("DOptF", Arrays.toString(techs));
        for (String tech : techs) {
            if ("dash".equals(tech)) {
                try {
                    String licenseUrl = meta.getWidevineLicenseUrl();
                    if (licenseUrl != null && Logger.isSecureDrmSupported()) {
                        return "dash";
                    }
                } catch (JSONException ignored) {}
            }
        }
        return null;
    }

    /**
     * Builds {"jwt": token, "playbackInfo": ...} when Logger.isJwtToken accepts the token, or uses
     * the key "otp" otherwise, and returns that JSON's UTF-8 bytes as URL-safe Base64 with no line
     * breaks. A null token throws IllegalArgumentException, which onTracksExtracted maps to 3106.
     */
    public static String encodeTokenPayload(String playbackInfo, String token) throws UnsupportedEncodingException, JSONException {
        JSONObject payload = new JSONObject();
        String type;
        if (token != null && Logger.isJwtToken(token)) {
            type = "jwt";
        } else if (token != null) {
            type = "otp";
        } else {
            throw new IllegalArgumentException();
        }
        payload.put(type, token);
        payload.put("playbackInfo", playbackInfo);
        return Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private void initializeMetadata() throws JSONException, IOException {
        metadata = new MetaParser(contentUrl);
        HandlerThread bgThread = new HandlerThread("bgThread");
        bgThread.start();
        new Handler(bgThread.getLooper()).post(this::resolveProtocol);
        // quitSafely still runs the resolveProtocol task already posted, so the thread ends after
        // that one task.
        bgThread.quitSafely();
    }

    private void requestManifest(String protocol) {
        try {
            if (protocol != null && protocol.equals("dash")) {
                String manifestUrl = metadata.getManifestUrl(protocol);
                try {
                    Uri dashUri = DashManifest.createDashUri(context, Logger.decodeVideoId(playbackInfo), contentUrl, token);
                    if (dashUri != null) {
                        manifestUrl = dashUri.toString();
                    }
                } catch (Exception err) {
                    // A failure to build the DASH URI is logged as a crash, and the manifest URL
                    // from the metadata is kept.
                    DbAdapter.getInstance(context).logCrashAsync(err, null, true);
                }
                // 3107 means neither the metadata nor the DASH URI gave a URL to fetch.
                if (manifestUrl == null) {
                    postError(new PlayerError(3107, ErrorMessages.getErrorMessage(3107), -1), null);
                } else {
                    new ManifestFetcher().startExtraction(context, manifestUrl, this);
                }
            } else {
                postError(new PlayerError(1222, ErrorMessages.getErrorMessage(1222), -1), null);
            }
        } catch (Exception err) {
            Logger.error("DOptF", Log.getStackTraceString(err));
            postError(new PlayerError(3106, ErrorMessages.getErrorMessage(3106), -1), err);
        }
    }

    /**
     * The object's lock keeps stop from clearing callbacks between the null check and the call;
     * with callbacks null the error is dropped.
     */
    private void notifyFailure(PlayerError error) {
        synchronized (this) {
            if (callbacks != null) {
                callbacks.onError(error);
            }
        }
    }

    /**
     * Posts to the looper of the thread that called start; only the PlayerError reaches the
     * listener, not the Throwable.
     */
    private void postError(PlayerError error, Throwable err) {
        callbackHandler.post(() -> notifyFailure(error));
    }

    private void notifySuccess(DownloadRequestBase result) {
        synchronized (this) {
            if (callbacks != null) {
                callbacks.onSuccess(result);
            }
        }
    }

    private void initialize() {
        try {
            initializeMetadata();
        } catch (JSONException | IOException | IllegalArgumentException err) {
            Logger.error("DOptF", Log.getStackTraceString(err));
            // UnsupportedEncodingException is an IOException, so it arrives through that arm and,
            // like JSON and argument errors, maps to 3106; any other IOException maps to 5130.
            int code = (err instanceof JSONException || err instanceof IllegalArgumentException || err instanceof UnsupportedEncodingException) ? 3106 : 5130;
            postError(new PlayerError(code, ErrorMessages.getErrorMessage(code), -1), err);
        }
    }

    private void postSuccess(DownloadRequestBase result) {
        callbackHandler.post(() -> notifySuccess(result));
    }

    private void resolveProtocol() {
        try {
            String protocol = chooseProtocol(metadata);
            // Moves back to the main looper, so the manifest request starts there; an exception
            // while choosing is only logged and posts no callback.
            new Handler(Looper.getMainLooper()).post(() -> requestManifest(protocol));
        } catch (Exception err) {
            Logger.error("DOptF", Log.getStackTraceString(err));
        }
    }

    @Override
    public void onError(IOException err) {
        Logger.error("DOptF", Log.getStackTraceString(err));
        // Same mapping as initialize: encoding failures become 3106, other I/O failures 5130.
        int code = err instanceof UnsupportedEncodingException ? 3106 : 5130;
        postError(new PlayerError(code, ErrorMessages.getErrorMessage(code), -1), err);
    }

    @Override
    public void onTracksExtracted(String manifestUrl, FetchStatus status) {
        try {
            String licenseUrl = metadata.getWidevineLicenseUrl();
            // Logger.replaceAuthToken places the encodeTokenPayload output into the license URL.
            licenseUrl = Logger.replaceAuthToken(licenseUrl, encodeTokenPayload(playbackInfo, token));
            String fallbackLicenseServers = metadata.getFallbackLicenseServers();
            String posterUrl = null;
            try {
                String[] posterUrls = metadata.getPosterUrls();
                if (posterUrls.length > 0) {
                    posterUrl = posterUrls[0];
                }
            } catch (JSONException err) {
                Logger.error("DOptF", Log.getStackTraceString(err));
            }
            // The license URL and poster are read before this check, so their errors take
            // precedence over a fetch that found no tracks.
            if (status == FetchStatus.EMPTY) {
                postError(new PlayerError(3108, ErrorMessages.getErrorMessage(3108), -1), null);
                return;
            }
            String videoId = Logger.decodeVideoId(playbackInfo);
            TrackKey trackKey = new TrackKey(3, videoId, metadata.getTitle(), metadata.getDescription(), metadata.getDuration());
            // e.g. {"token":"...","videoId":"...","playbackInfo":"..."}, kept as the encoded
            // playback info.
            String encodedInfo = new JSONObject().put("token", token).put("videoId", videoId).put("playbackInfo", playbackInfo).toString();
            ArrayList<Caption> captions = new ArrayList<>();
            metadata.parseCaptions(captions);
            ArrayList<Chapter> chapters = new ArrayList<>();
            ArrayList<Chapter> finalChapters = metadata.parseChapters(chapters);
            // Arguments bind by position: contentUrl fills the licenseUrl field, posterUrl
            // cdnHost, licenseUrl authToken, fallbackLicenseServers deviceToken, encodedInfo
            // playbackInfo, captions audioList, finalChapters subtitleList and licenseToken
            // serviceName.
            DrmPlaybackInfo result = new DrmPlaybackInfo(videoId, trackKey, status.tracks, contentUrl, manifestUrl, posterUrl, licenseUrl, fallbackLicenseServers, encodedInfo, captions, finalChapters, licenseToken);
            postSuccess(result);
        } catch (JSONException | IOException | IllegalArgumentException err) {
            Logger.error("DOptF", Log.getStackTraceString(err));
            int code = (err instanceof JSONException || err instanceof IllegalArgumentException || err instanceof UnsupportedEncodingException) ? 3106 : 5130;
            postError(new PlayerError(code, ErrorMessages.getErrorMessage(code), -1), err);
        }
    }

    /**
     * Must be called on a thread that has a Looper, since callbackHandler binds to it. The fields
     * are written under the lock before initialize is queued.
     */
    public synchronized void start(Context context, String playbackInfo, String token, String contentUrl, String licenseToken, OfflineDownloader.Listener callbacks) {
        callbackHandler = new Handler(Looper.myLooper());
        this.playbackInfo = playbackInfo;
        this.token = token;
        this.contentUrl = contentUrl;
        this.context = context;
        this.licenseToken = licenseToken;
        this.callbacks = callbacks;
        workerHandler.post(this::initialize);
    }

    /**
     * Clearing callbacks under the same lock that notifySuccess and notifyFailure take stops any
     * later delivery; work already running on other threads is not interrupted.
     */
    public synchronized void stop() {
        callbacks = null;
        workerThread.quit();
    }
}
