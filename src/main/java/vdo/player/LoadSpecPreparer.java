/*
 * Prepares one asset for playback. It resolves a meta key from the init params and checks the
 * download store for an offline entry and whether its DRM keys have expired. It then gets the
 * player meta JSON from a built-in config, the offline store, a local cache or a network fetch.
 * loadSpec records that JSON and caches it, then picks a stream type on a short-lived background
 * thread; startPlayback then builds PlaybackParams on the main thread and hands them to the
 * SpecCallback. Each failure becomes a numeric error code, is reported to the analytics session
 * and reaches the callback unless muted. release turns pending posted steps into no-ops, and the
 * first retry broadcast reloads the spec.
 */
package vdo.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import fetch.ErrorMessages;
import fetch.LanguageFetcher;
import fetch.MetaFetcher;
import fetch.MetaParser;
import fetch.PlayerConfig;
import fetch.PlayerOptions;
import fetch.SpecMeta;

import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;

import app.download.DownloadStatus;

import app.playback.PlaybackRequest;
import app.playback.VdoInitParams;
import app.playback.session.AnalyticsSession;
import app.playback.session.PlaybackSessionManager;

import app.offline.db.DbAdapter;

import dash.Logger;
import dash.SpecStore;

import download.DownloadTracker;
import download.DownloadUtil;

import com.google.common.base.Charsets;

import media.MediaItemDetail;

import androidx.media3.exoplayer.offline.Download;

import prefs.Prefs;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import vdo.player.util.ErrorMessageCatalog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives meta fetch results as the MetaFetcher listener passed in loadMeta, so onSuccess and
 * onFailure continue the flow that loadMeta started.
 */
public final class LoadSpecPreparer implements MetaFetcher.Listener {

    private static final String TAG = "LoadSpecPreparer";
    /**
     * Local broadcast action the retry receiver is registered for in the constructor and
     * unregistered for in release.
     */
    private static final String ACTION_RETRY_PLAYBACK = "vdo-action-retry-playback";

    /**
     * Results go to the token stored by prepare; onMetaLoaded and onPlaybackReady are posted on
     * the main looper, while some onError calls come from background threads.
     */
    interface SpecCallback {
        void onPlaybackReady(Object token, CalvaRix.PlaybackParams params, StreamType techType, AnalyticsSession session);

        void onError(Object token, PlayerError error);

        void onMetaLoaded(String spec);
    }

    private final Context context;
    private final VdoInitParams request;
    /**
     * When true, analytics for security info, secure decoders and playback status are skipped, and
     * loadMeta takes the annotation code from the stored media item.
     */
    final boolean isCached;
    private final PlaybackRequest resumeState;
    private final String assetId;
    private final DbAdapter offlineStore;
    private final SpecCallback listener;
    private final MetaFetcher metaFetcher;
    private AnalyticsSession drmSession;
    /**
     * Download found for specKey; once set, offline meta, the annotation code and key set ids come
     * from its request data instead of the database.
     */
    private Download entry = null;
    /**
     * Set by loadOfflineEntry from the entry's saved_offline flag; a saved-offline entry is never
     * checked for key expiry and gets an empty extension JSON.
     */
    private boolean savedOffline = false;
    /**
     * Once true, guarded callbacks and posted steps return early, and prepare throws.
     */
    private boolean released = false;
    private String specKey;
    /**
     * Last meta JSON obtained, kept so the first retry can call loadSpec again without fetching.
     */
    private String specBody;
    private String metaUrl;
    private Object playerToken;
    /**
     * Created in prepare; loadMeta, resolveTech and startPlayback read isOffline from it, so they
     * must run after prepare.
     */
    PlaybackState config;
    /**
     * Only the first retry broadcast reloads; every later one forwards the broadcast error
     * instead.
     */
    private int retryCount = 0;
    /**
     * Posted work runs on the main thread, and release clears anything still queued here.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public LoadSpecPreparer(Context context, String assetId, VdoInitParams request, PlaybackRequest resumeState, boolean cached, DbAdapter dbAdapter, SpecCallback callback) {
        this.context = context;
        this.request = request;
        this.isCached = cached;
        this.resumeState = resumeState;
        this.assetId = assetId;
        this.offlineStore = dbAdapter;
        this.listener = callback;
        this.metaFetcher = new MetaFetcher(context);
        // retryReceiver is a field initializer, and Java runs those before the constructor body,
        // so it is non-null when registered here.
        LocalBroadcastManager.getInstance(context).registerReceiver(retryReceiver, new IntentFilter(ACTION_RETRY_PLAYBACK));
    }

    private final BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A broadcast can arrive after release and before unregistration takes effect, so it
            // is ignored here.
            if (released) {
                return;
            }
            if (retryCount == 0) {
                retryCount++;
                // Reuses the cached body when a spec was already obtained; otherwise the whole
                // meta lookup in loadMeta is repeated with the original key.
                if (specBody != null) {
                    loadSpec(specBody, null);
                } else {
                    loadMeta(specKey, request.playbackInfoJson);
                }
            } else {
                // On the second or later broadcast the sender's ErrorEvent is forwarded;
                // notifyError reaches the listener only if the event and its errorInfo are
                // non-null and not muted.
                ErrorEvent event = (ErrorEvent) intent.getSerializableExtra("error");
                notifyError(event, null);
            }
        }
    };

    /**
     * Throws IllegalStateException after release. The token is kept so every later callback can be
     * matched to this call.
     */
    public void prepare(Context ctx, Object token) {
        if (released) {
            throw new IllegalStateException();
        }
        playerToken = token;

        try {
            // The key drives the download lookup, the session lookup and the meta URL, so an
            // undecodable id ends preparation with error 4101 before any of them runs.
            specKey = resolveMetaKey(request);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            ErrorInfo errorInfo = new ErrorInfo("InvalidPI", -1, null, e.getMessage());
            notifyError(new ErrorEvent(4101, ErrorMessages.getErrorMessage(4101), errorInfo), null);
            return;
        }

        // savedOffline is still false on a first call, so here this is just request.isEncrypted.
        boolean needsDrmRestore = request.isEncrypted || savedOffline;
        boolean needsDrmSetup = false;
        // Setup is needed only for a token-authenticated video with no download for the key;
        // loadEntryFromMetaUrl also stores any download it finds in entry.
        if (!savedOffline && request.authToken != null && request.videoId != null && !loadEntryFromMetaUrl()) {
            needsDrmSetup = true;
        }

        // This lookup can set savedOffline before config copies it below; it also raises error
        // 6187 for an expired, non-saved download.
        if ((needsDrmRestore || savedOffline) && !needsDrmSetup) {
            loadOfflineEntry(specKey, ctx);
        }

        config = new PlaybackState();
        config.setLoading(needsDrmRestore);
        config.setPaused(needsDrmSetup);
        config.setBuffering(savedOffline);
        config.setSessionId(specKey);

        // Reuses the session for this key and offline mode, and creates one only when none exists.
        drmSession = PlaybackSessionManager.getInstance().getSession(specKey, config.isOffline());

        boolean allowCasting = request.allowCasting;

        if (drmSession == null) {
            drmSession = PlaybackSessionManager.getInstance().createSession(ctx, request.referrer, request.authToken, request.videoId, config.isOffline(), request.playbackInfoJson, allowCasting);
        }

        if (request.isEncrypted || savedOffline) {
            Pair<Boolean, Boolean> result = loadOfflineEntry(specKey, ctx);
            // The pair is (entry found, keys expired); preparation stops only when both are true,
            // because the expiry error was already sent.
            if (result.first && result.second) {
                return;
            }
        }

        // Analytics gathering runs on its own thread; quitSafely still lets the one posted task
        // run before the looper ends.
        HandlerThread cdmThread = new HandlerThread(TAG + "-cdm");
        cdmThread.start();
        new Handler(cdmThread.getLooper()).post(this::prepareDrm);
        cdmThread.quitSafely();

        if (!released) {
            // Guarded because an error callback above may have led the caller to release this
            // instance.
            loadMeta(specKey, request.playbackInfoJson);
        }
    }

    /**
     * Call once when done; after this, callbacks, broadcasts and pending main-thread posts no
     * longer drive playback.
     */
    public void release() {
        released = true;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(retryReceiver);
        metaFetcher.stop();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSuccess(Object requestTag, int statusCode, String body, long elapsedMs, String url, String sessionInfo) {
        Logger.debug(TAG, "received");
        // Body and URL are stored even when released, so the retry path can reuse the body.
        specBody = body;
        metaUrl = url;
        EventReporter.reportElapsed(drmSession, elapsedMs);
        if (!released) {
            loadSpec(body, null);
        }
    }

    @Override
    public void onFailure(Object requestTag, int statusCode, String body, Throwable error, String failedUrl, String failureDetails) {
        Logger.error(TAG, "not received " + (error != null ? error.toString() : ""));
        if (!released) {
            reportHttpError(statusCode, body, error, failedUrl);
        }
    }

    @Override
    public void onRetry(Object requestTag, int retryNumber, String retryUrl, boolean retrying) {
        try {
            JSONObject json = new JSONObject();
            json.put("metaUrl", retryUrl);
            json.put("statusCode", retryNumber);
            json.put("isCronetEnabled", retrying);
            EventReporter.reportMetaFailure(drmSession, json);
        } catch (JSONException ignored) {
        }
    }

    private void prepareDrm() {
        try {
            // Exceptions are logged so a failure here cannot crash the background thread.
            if (!isCached) {
                EventReporter.reportExtra(drmSession, Logger.getSecurityInfo());
                EventReporter.reportEvents(drmSession, Logger.getSecureDecoders());
            }
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Used when building offline extension data fails in startPlayback; code 6102 carries the
     * exception's simple class name.
     */
    private void reportExceptionError(Exception exception, String specJson) {
        int code = 6102;
        ErrorInfo errorInfo = new ErrorInfo(exception.getClass().getSimpleName(), -1, null, exception.getMessage());
        notifyError(new ErrorEvent(code, ErrorMessages.getErrorMessage(code), errorInfo), specJson);
    }

    private void reportUnsupportedTech(String specJson) {
        int code = 1220;
        Logger.error(TAG, "not supported");
        ErrorInfo errorInfo = new ErrorInfo("UnsupportedTech", -1, null, null);
        notifyError(new ErrorEvent(code, ErrorMessages.getErrorMessage(code), errorInfo), specJson);
    }

    private void notifyMetaLoaded(String specJson) {
        listener.onMetaLoaded(specJson);
    }

    private String readDlSpecMeta() throws JSONException {
        // The download's request data is UTF-8 JSON whose dlspec value is itself a JSON string
        // holding dss.meta. getString throws if a key is missing, so this returns null only when
        // there is no entry.
        JSONObject entryJson = entry != null ? new JSONObject(new String(entry.request.data, Charsets.UTF_8)) : null;
        String dlSpec = entryJson != null ? entryJson.getString("dlspec") : null;
        return dlSpec != null ? new JSONObject(dlSpec).getString("dss.meta") : null;
    }

    /**
     * Runs from a main-thread post, so release may have happened since the background read began.
     */
    private void loadSpecIfActive(String specJson, String annotation) {
        if (!released) {
            loadSpec(specJson, annotation);
        }
    }

    /**
     * A null exception means no meta was found without an error, and reportMetaError maps it to
     * code 4102.
     */
    private void onMetaFailure(Exception exception) {
        if (!released) {
            reportMetaError(exception);
        }
    }

    /**
     * Final guard before playback is built, checked on the main thread after the background tech
     * choice.
     */
    private void dispatchTech(StreamType techType, String specJson, String annotation) {
        if (!released) {
            startPlayback(techType, specJson, annotation);
        }
    }

    /**
     * Reads annotationCode from the same request data JSON as readDlSpecMeta; a missing key throws
     * JSONException.
     */
    private String readAnnotationCode() throws JSONException {
        JSONObject innerJson = entry != null ? new JSONObject(new String(entry.request.data, Charsets.UTF_8)) : null;
        return innerJson != null ? innerJson.getString("annotationCode") : null;
    }

    /**
     * Runs on the bgThread from loadSpec. Success is posted to the main thread, but error reports
     * are sent from this background thread.
     */
    private void resolveTech(String specJson, String annotation) {
            StreamType techType;
            // Open-URL requests skip meta tech parsing entirely.
            if (Logger.isLicenseRequestValid(request)) {
                techType = StreamType.OPEN_URL;
            } else {
                // Offline playback is always DASH and is dispatched at once, without checking the
                // meta tech list.
                if (config.isOffline()) {
                    techType = StreamType.DASH;
                    this.mainHandler.post(() -> dispatchTech(techType, specJson, annotation));
                    return;
                } else {
                    try {
                        MetaParser parser = new MetaParser(specJson);
                        // An empty tech list gets its own code, 1223, separate from the code 1220
                        // used when no listed tech is usable.
                        if (parser.getTechs().length == 0) {
                            reportEmptyTech(specJson);
                            return;
                        } else {
                            techType = chooseTech(parser, request.subtitleLanguages, request.token);
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                        if (!Logger.isLicenseRequestValid(request)) {
                            reportParseError(e, specJson);
                        }
                        return;
                    }
                }
            }
            // chooseTech returns null when nothing is usable, for example when hlse comes first
            // and there is no token.
            if (techType != null) {
                this.mainHandler.post(() -> dispatchTech(techType, specJson, annotation));
            } else {
                reportUnsupportedTech(specJson);
            }

    }

    private void startBackgroundFetch(String requestReferrer) {
        HandlerThread specFetchHandlerThread = new HandlerThread(TAG);
        specFetchHandlerThread.start();
        new Handler(specFetchHandlerThread.getLooper()).post(() -> fetchSpecInBackground(requestReferrer));
        // quitSafely lets the posted fetch run before the looper exits, so each call spins up and
        // ends one thread.
        specFetchHandlerThread.quitSafely();
    }

    /**
     * Reads offline meta off the main thread and posts the outcome back to it. With no download
     * entry, both values come from the database by referrer; otherwise they come from the
     * download's request data.
     */
    private void fetchSpecInBackground(String requestReferrer) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        String specJson = null;
        String annotationCode = null;
        Exception failure = null;
        try {
            if (entry == null) {
                specJson = offlineStore.getDssMeta(requestReferrer);
                annotationCode = offlineStore.getAnnotationCode(requestReferrer);
            } else {
                specJson = readDlSpecMeta();
                annotationCode = readAnnotationCode();
            }
            Logger.debug(TAG, "got : " + specJson);
        } catch (Exception e) {
            failure = e;
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        // Any null meta goes to the failure path; failure stays null if the lookup returned null
        // without throwing.
        if (specJson != null) {
            String specJsonFinal = specJson;
            String annotation = annotationCode;
            uiHandler.post(() -> loadSpecIfActive(specJsonFinal, annotation));
        } else {
            Exception failureFinal = failure;
            uiHandler.post(() -> onMetaFailure(failureFinal));
        }
    }

    // True when no stored language entry matches the parsed one or its version differs.
    private static boolean needsSpecUpdate(SpecMeta meta, SpecMeta parsed) {
        // Returns true whenever nothing is stored for the parsed language. For example, stored
        // language EN with hash h1 and parsed language en with hash h1 give false, because the
        // language match ignores case; parsed hash h2 gives true.
        return meta == null && !Logger.isNullOrEmpty(parsed.getHash())
                || meta == null
                || !parsed.getLanguage().equalsIgnoreCase(meta.getLanguage())
                || !Objects.equals(parsed.getHash(), meta.getHash());
    }

    /**
     * Analytics reporting comes first and its exceptions are swallowed, so a reporting failure
     * never stops the listener from being told.
     */
    private void notifyError(ErrorEvent errorEvent, String specJson) {
        try {
            EventReporter.reportLoadError(drmSession, TAG, Logger.getNetworkType(context), errorEvent);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        if (errorEvent != null) {
            ErrorInfo errorInfo = errorEvent.errorInfo;
            // Muted errors are still reported to analytics but never reach the callback.
            if (errorInfo != null && !errorInfo.isMuted) {
                PlayerError error = new PlayerError(errorEvent.errorCode, errorEvent.message, errorInfo.statusCode);
                this.listener.onError(this.playerToken, error);
            }
        }
    }

    /**
     * Maps a failed meta fetch to a code: 404 gives 5135, other 4xx 5122, 5xx 5123, and anything
     * else 5124 for an IOException or 5120 otherwise.
     */
    private void reportHttpError(int statusCode, String errorMessageOverride, Throwable error, String failedUrl) {
        int errorCode;
        String message = errorMessageOverride;
        if (statusCode >= 400 && statusCode < 500) {
            // Only 404 gets a message derived from the response body; every other branch falls
            // back to the catalog message for its code.
            if (statusCode == 404) {
                message = Logger.getErrorMessage(errorMessageOverride);
                errorCode = 5135;
            } else {
                message = null;
                errorCode = 5122;
            }
        } else if (statusCode >= 500 && statusCode < 600) {
            message = null;
            errorCode = 5123;
        } else {
            if (error instanceof IOException) {
                message = null;
                errorCode = 5124;
            } else {
                message = null;
                errorCode = 5120;
            }
        }

        // The raw body is kept as the detail even when the shown message comes from the catalog.
        // For example, status 503 with body "busy" gives code 5123 with the catalog text and
        // detail "busy".
        ErrorInfo errorInfo = new ErrorInfo(error != null ? error.getClass().getSimpleName() : "MetaFetchFailure", statusCode, failedUrl, errorMessageOverride);

        if (message == null || message.isEmpty()) {
            message = ErrorMessages.getErrorMessage(errorCode);
        }

        notifyError(new ErrorEvent(errorCode, message, errorInfo), null);
    }

    /**
     * Offline meta failures: none found gives 4102, JSONException gives 3101, and any other
     * exception 5125.
     */
    private void reportMetaError(Exception exception) {
        int code;
        if (exception == null) {
            code = 4102;
        } else {
            if (exception instanceof JSONException) {
                code = 3101;
            } else {
                code = 5125;
            }
        }
        ErrorInfo errorInfo = new ErrorInfo(exception != null ? exception.getClass().getSimpleName() : "NoOfflineMeta",
                -1, null, exception != null ? exception.getMessage() : null);
        notifyError(new ErrorEvent(code, ErrorMessages.getErrorMessage(code), errorInfo), null);
    }

    private void reportParseError(Exception exception, String specJson) {
        String message = exception.getMessage();
        int code = 3102;
        // The exception message takes priority; the catalog text for 3102 is used only when that
        // message is null or empty, and the same text goes into both the event and its info.
        if (message == null || message.isEmpty()) {
            message = ErrorMessages.getErrorMessage(code);
        }
        ErrorInfo errorInfo = new ErrorInfo(exception.getClass().getSimpleName(), -1, null, message);
        notifyError(new ErrorEvent(code, message, errorInfo), specJson);
    }

    private void reportEmptyTech(String specJson) {
        Logger.error(TAG, "tech empty");
        ErrorInfo errorInfo = new ErrorInfo("EmptyTech", -1, null, null);
        int code = 1223;
        notifyError(new ErrorEvent(code, ErrorMessages.getErrorMessage(code), errorInfo), specJson);
    }

    /**
     * Picks the meta source in order: built-in config for open-URL requests, a background read
     * when offline, a stored media item, a pre-cached entry, then a network fetch. The last two
     * return early, and onSuccess or the background post later calls loadSpec.
     */
    private void loadMeta(String key, String playbackInfoJson) {
        String specJson;
        String annotation = null;

        if (Logger.isLicenseRequestValid(request)) {
            // Built-in player configuration used for open-URL playback
            specJson = "{\n" +
                    "  \n" +
                    "  \"audioOnly\": false,\n" +
                    "  \"ralroniaBranding\": true,\n" +
                    "  \"enableReportBug\": true,\n" +
                    "  \"aspectRatio\": 1,\n" +
                    "  \"playerConfig\": {\n" +
                    "    \"options\": {\n" +
                    "      \"collapseInSettings\": [\n" +
                    "        \"chapters\"\n" +
                    "      ],\n" +
                    "      \"confirmBeforeAutoResume\": false,\n" +
                    "      \"enableAirPlay\": true,\n" +
                    "      \"enableAutoResumeLocal\": true,\n" +
                    "      \"enableCaptionSearch\": true,\n" +
                    "      \"enableChromecast\": false,\n" +
                    "      \"enableChapters\": true,\n" +
                    "      \"enableDoubleTapSkip\": true,\n" +
                    "      \"enableKeyboardShortcuts\": true,\n" +
                    "      \"enableLockControls\": true,\n" +
                    "      \"enablePiP\": false,\n" +
                    "      \"enableChromecast\": false,\n" +
                    "      \"enableReportBug\": true,\n" +
                    "      \"enableSaveOffline\": false,\n" +
                    "      \"hideControlsOnPause\": true,\n" +
                    "      \"playbackSpeedOptions\": [\n" +
                    "        0.25,\n" +
                    "        0.5,\n" +
                    "        0.75,\n" +
                    "        1,\n" +
                    "        1.25,\n" +
                    "        1.5,\n" +
                    "        1.75,\n" +
                    "        2\n" +
                    "      ],\n" +
                    "      \"primaryColor\": \"#FF0000\",\n" +
                    "      \"showBackward\": true,\n" +
                    "      \"showCaptionsControl\": true,\n" +
                    "      \"showForward\": true,\n" +
                    "      \"showFullScreen\": true,\n" +
                    "      \"showPlayPauseBtn\": true,\n" +
                    "      \"showProgressBar\": true,\n" +
                    "      \"showQualityControl\": true,\n" +
                    "      \"showReplayAtEnd\": true,\n" +
                    "      \"showScrubbingPreview\": false,\n" +
                    "      \"showSpeedControl\": true,\n" +
                    "      \"showTimeText\": true,\n" +
                    "      \"showVolume\": true,\n" +
                    "      \"skipDuration\": 10,\n" +
                    "      \"conserveVolumeAcrossSession\": true,\n" +
                    "      \"conserveSpeedAcrossSession\": true,\n" +
                    "      \"conserveQualityAcrossSession\": true,\n" +
                    "      \"conserveSelectedCaptionLanguage\": true,\n" +
                    "      \"initialPlayButtonShape\": \"circle\",\n" +
                    "      \"initialDurationPosition\": \"none\"\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";
            // Stored so a retry broadcast can reuse the built-in config.
            specBody = specJson;
            if (released) {
                return;
            }
        } else {
            // Offline meta is read off the main thread, and loadSpec is reached through a post
            // instead of the return below.
            if (config.isOffline()) {
                startBackgroundFetch(request.referrer);
                return;
            }
            DbAdapter dbAdapter = DbAdapter.getInstance(context);
            MediaItemDetail item = dbAdapter.getMediaItemDetail(key);
            // A stored media item keyed by the meta key lets this skip both the pre-cache and the
            // network.
            if (item != null) {
                specJson = item.getMeta();
                specBody = specJson;
                if (released) {
                    return;
                }
                // The stored annotation code is used only for cached playback; otherwise it stays
                // null.
                if (isCached) {
                    annotation = item.getAnnotationCode();
                }
            } else {
                metaUrl = "https://dev.ralronia.com/api/meta/" + key;

                // An optional player segment is appended, so key abc with playback info xyz ends
                // in /abc/player/xyz.
                if (playbackInfoJson != null && !playbackInfoJson.isEmpty()) {
                    metaUrl += "/player/" + playbackInfoJson;
                }

                // The pre-cache is keyed by the URL path alone, so host and query do not affect
                // the lookup.
                specJson = dbAdapter.getPreCacheMetaData(Uri.parse(metaUrl).getPath(), request.title);
                if (specJson != null && !specJson.isEmpty()) {
                    if (released) {
                        return;
                    }
                } else {
                    // The result comes back through onSuccess or onFailure on this listener, so
                    // loadSpec is not called here.
                    metaFetcher.start(metaUrl, request.title, request, this);
                    return;
                }
            }
        }
        loadSpec(specJson, annotation);
    }

    /**
     * The language refresh and the analytics reporting are each wrapped so their failures are only
     * logged and never block playback. The later steps run whichever source supplied the JSON.
     */
    private void loadSpec(String specJson, String annotation) {
        try {
            MetaParser parser = new MetaParser(specJson);
            SpecMeta parsed = parser.getLanguage();
            // Looks up stored language data for the parsed language, then fetches fresh data if
            // needsSpecUpdate says so, or loads the error message catalog from what is stored.
            SpecMeta stored = SpecStore.getInstance(context).getLanguage(parsed.getLanguage());
            if (needsSpecUpdate(stored, parsed)) {
                new LanguageFetcher(context).fetch(parser.getLanguage());
            } else {
                ErrorMessageCatalog.getInstance(context).load(context, null, stored.getLanguage());
            }
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        
        try {
            recordLoadSpec(drmSession, specJson, request);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        
        // Posted so the callback runs on the main thread whatever thread called loadSpec.
        mainHandler.post(() -> notifyMetaLoaded(specJson));

        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        // Stores the JSON keyed by referrer and session id, even when it was just read from that
        // same store.
        dbAdapter.insertMediaItemDetail(request.referrer, drmSession.sessionId, specJson, annotation);

        // Tech selection runs on a new thread that quitSafely ends once resolveTech has finished.
        HandlerThread handlerThread = new HandlerThread("bgThread");
        handlerThread.start();
        Handler bgHandler = new Handler(handlerThread.getLooper());
        bgHandler.post(() -> resolveTech(specJson, annotation));
        handlerThread.quitSafely();
    }

    /**
     * Does nothing without a session. Parse errors before the tech lookup propagate to loadSpec,
     * which logs them.
     */
    private static void recordLoadSpec(AnalyticsSession session, String specJson, VdoInitParams request) throws UnsupportedEncodingException, JSONException {
        if (session != null) {
            EventReporter.reportMeta(session, specJson);
            // Uses the same identity rule as resolveMetaKey for non-open-URL requests: the
            // referrer when encrypted, otherwise the decoded video id.
            String sessionId = request.isEncrypted ? request.referrer : Logger.decodeVideoId(request.videoId);
            MetaParser parser = new MetaParser(specJson);
            // Falls back to an empty list so stream info is still reported when techs cannot be
            // read.
            String[] techs = new String[0];
            try {
                techs = parser.getTechs();
            } catch (Exception ignored) {
            }
            long duration = parser.getDuration();
            // Duration is in milliseconds and is truncated to whole seconds, so 90500 becomes 90;
            // zero or negative becomes 0.
            int durSec = duration > 0 ? (int) (duration / 1000) : 0;
            EventReporter.reportStreamInfo(session, sessionId, parser.getTitle(), durSec, techs);
        }
    }

    /**
     * Sets entry as a side effect. Returns false with no key, no download or a store IOException;
     * prepare treats false as needing DRM setup.
     */
    private boolean loadEntryFromMetaUrl() {
        if (specKey == null) {
            return false;
        }
        DownloadTracker dnh = DownloadUtil.getDownloadNotificationHelper(context);
        try {
            entry = dnh.getDownload(specKey);
            return entry != null;
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Synchronized because entry and savedOffline are also read from background threads. Returns
     * (found, expired); every failure, including a missing key, gives (false, false).
     */
    private synchronized Pair<Boolean, Boolean> loadOfflineEntry(String specKey, Context ctx) {
        if (specKey == null) {
            return new Pair<>(false, false);
        }
        DownloadTracker dnh = DownloadUtil.getDownloadNotificationHelper(ctx);
        try {
            entry = dnh.getDownload(specKey);
            if (entry == null) {
                return new Pair<>(false, false);
            }
            savedOffline = isSavedOffline(entry);
            if (!savedOffline) {
                // Only downloads not marked saved offline are checked for expiry; an expired one
                // raises 6187 before the pair is returned.
                boolean expired = DownloadStatus.fromDownloadInfo(entry).isExpired(ctx);
                if (expired) {
                    int code = 6187;
                    ErrorInfo errorInfo = new ErrorInfo("DRM KEYS EXPIRED", -1, null, null);
                    notifyError(new ErrorEvent(code, ErrorMessages.getErrorMessage(code), errorInfo), null);
                }
                return new Pair<>(true, expired);
            }
            return new Pair<>(true, false);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            DbAdapter.getInstance(ctx).logCrashAsync(e, null, true);
            return new Pair<>(false, false);
        }
    }

    /**
     * Scans the filtered techs in order and returns the first usable one. For example, dash with a
     * license URL on a device without secure DRM is skipped, and a following h6 yields H6.
     */
    private static StreamType chooseTech(MetaParser metaParser, String[] subtitleLangs, String token) throws JSONException {
        StreamType selected = null;
        String[] availableTechs = Logger.filterItems(metaParser.getTechs(), subtitleLangs);
        Logger.debug(TAG, Arrays.toString(availableTechs));
        for (String tech : availableTechs) {
            if ("dash".equals(tech)) {
                String licenseUrl = null;
                try {
                    licenseUrl = metaParser.getWidevineLicenseUrl();
                } catch (JSONException ignored) {
                    // If the license URL cannot be read, DASH is chosen anyway.
                    return StreamType.DASH;
                }
                if (licenseUrl == null || Logger.isSecureDrmSupported()) {
                    return StreamType.DASH;
                }
            } else if ("hlse".equals(tech)) {
                // hlse ends the scan: it gives HLSE with a token and null without one, even if
                // later techs would work.
                return !Logger.isNullOrEmpty(token) ? StreamType.HLSE : null;
            } else if ("h6".equals(tech)) {
                return StreamType.H6;
            }
        }
        // Still null here, so reaching the end of the list means no supported tech.
        return selected;
    }

    /**
     * Both the key id and the manifest path must be stored for this referrer; otherwise
     * IllegalStateException is thrown, and startPlayback reports it as error 6102.
     */
    private static String buildOfflineExtraJson(DbAdapter dbAdapter, String referrer) throws JSONException {
        String keyId = dbAdapter.getKeyId(referrer);
        String playbackPath = dbAdapter.getManifestPath(referrer);
        if (keyId != null && playbackPath != null) {
            JSONObject json = new JSONObject();
            json.put("ext_manf", playbackPath);
            json.put("ext_kt", "ksid");
            json.put("ext_k", keyId);
            return json.toString();
        } else {
            throw new IllegalStateException("Invalid entry");
        }
    }

    /**
     * Encrypted and open-URL requests use the referrer as the key; others use the decoded video
     * id, and a decode failure makes prepare stop with 4101.
     */
    private static String resolveMetaKey(VdoInitParams request) throws UnsupportedEncodingException, JSONException {
        if (request.isEncrypted || Logger.isLicenseRequestValid(request)) {
            return request.referrer;
        }
        return Logger.decodeVideoId(request.videoId);
    }

    public boolean isSavedOffline(Download entry) {
        JSONObject jsonObject = null;
        String entryJson;
        try {
            entryJson = new String(entry.request.data, Charsets.UTF_8);
            jsonObject = new JSONObject(entryJson);
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        // Malformed request data is logged and counts as not saved offline.
        return jsonObject != null ? jsonObject.optBoolean("saved_offline", false) : false;
    }

    /**
     * Runs on the main thread through dispatchTech. Resume state overrides the values from the
     * meta, and offline DASH also needs extension JSON; if building that fails, code 6102 is sent
     * and the callback is not called.
     */
    void startPlayback(StreamType techType, String specJson, String annotation) {
        if (!isCached) {
            try {
                EventReporter.reportStatus(drmSession, techType.getValue());
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }

        PlayerOption playerOption = null;
        String integrityCloudId = null;
        // Options and the integrity id are optional; a parse failure leaves them null, and
        // playback still proceeds.
        try {
            MetaParser parser = new MetaParser(specJson);
            playerOption = parser.createPlayerConfig(request.referrer, request.extras);
            integrityCloudId = parser.getIntegrityCloudId();
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        // Default taken from request.showControls; resumeState replaces it below.
        boolean isLive = request.showControls;
        int orientation = 0;
        String description = null;
        MediaTrack2[] tracks = null;
        float speed = 1.0f;

        // A resume state takes priority, and its values are used as they are, so the saved-speed
        // lookup below is skipped.
        if (this.resumeState != null) {
            orientation = (int) resumeState.timestamp;
            description = resumeState.sessionId;
            tracks = resumeState.tracks;
            speed = resumeState.playbackSpeed;
            isLive = resumeState.isLive;
        } else if (playerOption != null) {
            PlayerConfig playerConfig = playerOption.getPlayerConfig();
            // A missing player config throws NullPointerException here; this is not caught in this
            // method.
            Objects.requireNonNull(playerConfig);
            PlayerOptions options = playerConfig.getOptions();
            if (options != null && Boolean.TRUE.equals(options.getConserveSpeedAcrossSession())) {
                // Pick the offered speed closest to the last saved one
                float savedSpeed = Prefs.getInstance().getSpeed(context);
                // The starting bound is far above any option gap, so the first option always wins
                // at first. Strict less-than keeps the earlier option on ties: saved 1.1 against
                // 1.0 and 1.25 gives diffs 0.1 and 0.15, so 1.0 is chosen.
                double bestDiff = 1023.0d;
                for (Double optionSpeed : options.getPlaybackSpeedOptions()) {
                    double diff = optionSpeed - savedSpeed;
                    if (Math.abs(diff) < bestDiff) {
                        speed = optionSpeed.floatValue();
                        bestDiff = Math.abs(diff);
                    }
                }
            }
        }

        String extraJson = null;
        CalvaRix.PlaybackParams playbackParams;
        // Only offline DASH gets extension data; every other path passes null.
        if (StreamType.DASH == techType && config.isOffline()) {
            try {
                // Without a download entry the key and manifest come from the database; with one
                // they come from the download's key set id.
                if (entry == null) {
                    extraJson = buildOfflineExtraJson(offlineStore, request.referrer);
                } else {
                    extraJson = buildExtensionJson();
                }
            } catch (JSONException | SQLiteException | IllegalStateException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                reportExceptionError(e, specJson);
                return;
            }
        }

        // The last argument tells the player whether this is open-URL playback.
        playbackParams = new CalvaRix.PlaybackParams(request, specJson, orientation, description, tracks, annotation, extraJson, entry, config, speed, isLive, isCached, assetId, integrityCloudId, StreamType.OPEN_URL.equals(techType));

        this.listener.onPlaybackReady(this.playerToken, playbackParams, techType, this.drmSession);
    }

    /**
     * A saved-offline entry gets an empty JSON object; otherwise the download's key set id is
     * Base64-encoded under ext_k with key type ksid and an empty manifest path.
     */
    private String buildExtensionJson() throws JSONException {
        if (savedOffline) {
            return new JSONObject().toString();
        } else {
            String keyBlob = Base64.encodeToString(entry.request.keySetId, Base64.DEFAULT);
            if (keyBlob != null) {
                JSONObject json = new JSONObject();
                json.put("ext_manf", "");
                json.put("ext_kt", "ksid");
                json.put("ext_k", keyBlob);
                return json.toString();
            }
            throw new IllegalStateException("Invalid entry");
        }
    }
}
