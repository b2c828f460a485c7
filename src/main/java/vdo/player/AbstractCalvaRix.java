/*
 * Wraps a media3 Player for one media request at a time, turning player callbacks and in-process
 * broadcasts into calls on registered PlaybackEventListeners. onLoadRequested stores the request,
 * may start a LicenseChecker and hands off to the subclass's loadMedia. An MSG_START message then
 * runs startPlayback, which prepares the media item through prepareMedia and the subclass's
 * buildMediaSource and in some cases seeks through resumePlayback. Player.Listener callbacks and
 * the exception receiver post messages to a main-looper Handler, and handleMessage delivers them,
 * using the stopped and loadReported flags to choose between a load error, a playback error or
 * dropping the event. stop resets per-request state so a later onLoadRequested can start again,
 * and destroy is meant to be the last call.
 */
package vdo.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.session.MediaController;

import com.google.common.collect.ImmutableList;
import com.ralronia.aegis.player.CalvaRixPlayer;

import ads.AdListener;
import app.playback.session.AnalyticsSession;
import captions.CaptionListener;
import captions.Cue;
import captions.SubtitleParser;
import dash.Logger;
import app.offline.db.DbAdapter;
import fetch.ErrorDetail;
import fetch.ErrorMessages;
import fetch.MetaParser;
import license.LicenseChecker;
import app.playback.MediaItemInfo;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;
import watermark.Watermark;
import app.model.Caption;
import app.model.ErrorCodes;
import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.model.TrackKey;
import prefs.Prefs;
import subtitles.Subtitle;
import vdo.player.util.ErrorMessageCatalog;
import vdo.player.util.PlayerUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Base player that drives a media3 Player and reports playback events to listeners
 */
public abstract class AbstractCalvaRix implements CalvaRix, Handler.Callback, LicenseChecker.Listener {

    /**
     * Serves as the log tag, the worker thread's name, the argument to Logger.buildUserAgent and
     * the source name passed to error reports, so changing it changes all four.
     */
    private static final String TAG = "VdoExo";

    /**
     * Message codes dispatched by handleMessage on the main looper. Player-event codes start at
     * 101; MSG_LOADING is posted on buffering transitions but handled as a no-op.
     */
    static final int MSG_START_ERROR = 1;
    static final int MSG_START = 2;
    static final int MSG_REQUEST_PLAY = 101;
    static final int MSG_LOADING = 102;
    static final int MSG_FATAL_ERROR = 103;
    static final int MSG_TRACKS_CHANGED = 104;
    static final int MSG_STATE_CHANGED = 105;
    static final int MSG_ENDED = 106;
    static final int MSG_RATE_CHANGED = 107;
    static final int MSG_PLAYER_ERROR = 108;
    static final int MSG_TIMELINE_CHANGED = 109;

    /**
     * progressPoller reposts itself at this interval, so listeners get at most two onProgress and
     * two onBufferUpdate calls per second.
     */
    private static final long PROGRESS_POLL_INTERVAL_MS = 500L;

    /**
     * Broadcast action and extra keys. EXCEPTION_ACTION feeds exceptionReceiver; the total-played,
     * server-resume and enforcement actions feed stateReceiver; the retry action is only sent,
     * carrying the ErrorEvent under ERROR_EXTRA.
     */
    private static final String EXCEPTION_ACTION = "action_vdo_playback_exception";
    private static final String EXCEPTION_EXTRA = "vdo_playback_exception";
    private static final String TP_TC_TP_ACTION = "action_vdo_tc_tp";
    private static final String TP_TC_TP_MSG = "vdo_total_played";
    private static final String TP_TC_TC_MSG = "vdo_total_covered";
    private static final String SERVER_RESUME_ACTION = "server_resume_setting_action";
    private static final String SERVER_RESUME_MSG = "server_resume_setting";
    private static final String ENF_ACTION = "enf_blocked_action";
    private static final String ENF_MSG = "enf_blocked";
    private static final String VDO_ACTION_RETRY_PLAYBACK = "vdo-action-retry-playback";
    private static final String ERROR_EXTRA = "error";

    /**
     * Main-looper handler with this object as its callback, so every message posted here reaches
     * handleMessage on the main thread whichever thread posted it. destroy clears it.
     */
    Handler handler;
    /**
     * Level handed to buildMediaSource. It starts at L1, and exceptionReceiver switches it to L3
     * before re-running prepareMedia. Nothing sets it back, so that switch happens at most once
     * per object.
     */
    protected PlayerUtils.WidevineLevel captionFormat = PlayerUtils.WidevineLevel.L1;
    TrackKey mediaInfo;
    /**
     * Listener references are weak so this object doesn't keep the UI alive; each use calls get()
     * and skips the call when the referent is gone.
     */
    private WeakReference<TextOutput> cueListenerRef;
    WeakReference<CalvaRix.MetadataListener> metadataListenerRef;

    protected Context context;
    private final Player player;
    private SurfaceView surfaceView;
    private WeakReference<CalvaRix.VideoSizeListener> videoSizeListenerRef;
    /**
     * A copy-on-write set lets listeners be added or removed while a notify loop is iterating, and
     * registering the same listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<CalvaRixPlayer.PlaybackEventListener> listeners;
    /**
     * Last state seen by playerListener. It is compared with the new state to detect entering and
     * leaving buffering.
     */
    private volatile int playbackState = Player.STATE_IDLE;
    /**
     * Makes requestStart act once per load. stop clears it, so the next request can post
     * MSG_REQUEST_PLAY and start polling again.
     */
    private volatile boolean startRequested = false;
    /**
     * True once the load outcome has been sent, either as onLoaded through MSG_REQUEST_PLAY or as
     * onLoadError through MSG_START_ERROR. After that, player errors are routed as fatal errors
     * instead of load errors.
     */
    private volatile boolean loadReported = false;

    /**
     * Set by stop and cleared by onLoadRequested. While it is true, handleMessage drops start,
     * start-error, request-play, fatal-error and ended messages.
     */
    volatile boolean stopped = false;
    /**
     * Set only by release. It makes MSG_START a no-op and lets exceptionReceiver swallow error
     * code 6121.
     */
    private boolean released = false;
    /**
     * Player options read by resumePlayback and prepareMedia. It has to be set before either runs,
     * because both dereference it.
     */
    PlayerOption capabilities;
    /**
     * Media duration in ms, used by the near-end and clipping checks. stop resets it to 0.
     */
    int durationMs;
    String resumeKey;

    String mediaTitle;
    String mediaDescription;
    /**
     * Local copy of the player's track selection parameters. Every change builds a new instance
     * from it and pushes that instance to the player. It stays null until refreshParams first
     * runs, and selectTrack and isAdaptivePlayback return early while it is null.
     */
    private TrackSelectionParameters playerParams;
    /**
     * Dedicated thread for savePosition, so database writes triggered by seekTo stay off the main
     * thread.
     */
    private final HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Request being played. onLoadRequested sets it and stop nulls it; queued messages can arrive
     * after stop, which is why many readers check it for null.
     */
    CalvaRix.PlaybackParams playbackRequest;
    /**
     * Track selections to reapply on a streaming request once the player reports its tracks.
     * prepareMedia fills it and onTracksChanged consumes it.
     */
    MediaTrack2[] pendingTracks;
    final AnalyticsSession analytics;
    /**
     * Caption list that searchCaptions indexes with the position returned by
     * findSelectedCaptionIndex; stop and destroy clear it.
     */
    final ArrayList<Caption> captions;
    /**
     * Resume-position database. resumePlayback reads and inserts entries, and savePosition updates
     * them.
     */
    private final DbAdapter sessionStore;

    private LicenseChecker licenseChecker;
    /**
     * Guards savePosition, which runs on the worker thread, and resumePlayback, which runs on the
     * main thread from a broadcast or prepareMedia. Both read playbackRequest and write the resume
     * table.
     */
    private final Object lock = new Object();
    /**
     * Updated from the enforcement broadcast. While it is true, exceptionReceiver never takes the
     * L3 fallback.
     */
    private boolean blockedByEnforcement = false;
    /**
     * Last caption visibility reported to analytics, so selectTracks reports only changes. For
     * example, choosing two caption tracks in a row produces a single captionVisibilityTrue event.
     */
    private boolean captionVisibilityOn = false;

    /**
     * One-shot retry budget for generic errors. It is spent when exceptionReceiver calls play(),
     * and it is restored each time the player reaches STATE_READY.
     */
    private boolean retryAllowed = true;

    /**
     * Totals received by broadcast and exposed through getPlaybackProperty. totalPlayed equal to 0
     * means nothing has played yet, which enables the L3 fallback and removes metadata error codes
     * from the generic retry list.
     */
    private long totalPlayed = 0L;
    private long totalCovered = 0L;

    /**
     * Dispatches on the intent action. Each action updates its own piece of state; only the
     * server-resume action acts on the player directly.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (TP_TC_TP_ACTION.equals(action)) {
                    // Missing extras default to 0, which the error path reads as nothing played
                    // yet.
                    totalPlayed = intent.getLongExtra(TP_TC_TP_MSG, 0L);
                    totalCovered = intent.getLongExtra(TP_TC_TC_MSG, 0L);
                } else if (SERVER_RESUME_ACTION.equals(action)) {
                    // Hands the server's resume range to resumePlayback. For requests where
                    // prepareMedia returns before resuming, this broadcast is the only place in
                    // this class that seeks to a resume point.
                    TimeRange serverResume = intent.getParcelableExtra(SERVER_RESUME_MSG);
                    resumePlayback(serverResume);
                } else if (ENF_ACTION.equals(action)) {
                    blockedByEnforcement = intent.getBooleanExtra(ENF_MSG, false);
                }
            }
        }
    };

    /**
     * Turns a broadcast playback exception into an ErrorEvent through the subclass's
     * toPlaybackError. It then picks one of four outcomes: suppress it, ask for a playback retry
     * by broadcast, fall back to L3 and prepare again, or retry once with play() before reporting
     * it as an error.
     */
    private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
        // Same mapping as the MSG_START branch of handleMessage: an UnsupportedDrmException with
        // reason 1 gives 1251, other reasons give 6151, and any other exception gives 6101.
        private int toErrorCode(Exception e) {
            return e instanceof UnsupportedDrmException ? ((UnsupportedDrmException) e).reason == 1 ? 1251 : 6151 : 6101;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The extra must hold an ExoPlaybackException; the cast fails for any other
                // serializable value.
                ExoPlaybackException exception = (ExoPlaybackException) intent.getSerializableExtra(EXCEPTION_EXTRA);
                ErrorEvent errorEvent = toPlaybackError(exception);
                if (released && errorEvent.errorCode == 6121) {
                    // suppress the error once the player has been released
                    return;
                }
                // These two codes don't reach listeners from here. The event travels in the retry
                // intent instead, and retryAllowed is left untouched.
                if (errorEvent.errorCode == 2036 || errorEvent.errorCode == 2039) {
                    // playback interruption, send a retry broadcast
                    Intent retry = new Intent(VDO_ACTION_RETRY_PLAYBACK);
                    retry.putExtra(ERROR_EXTRA, errorEvent);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(retry);
                } else {
                    // Error codes listed in the request's metadata JSON. If parsing fails the list
                    // stays empty, which rules out the L3 fallback and keeps every code in
                    // ErrorCodes retryable.
                    List<Integer> codesUsed = new ArrayList<>();
                    try {
                        MetaParser parser = new MetaParser(playbackRequest.metaJson);
                        codesUsed = parser.getErrorCodes();
                    } catch (Exception e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                    // The L3 fallback needs all of the following: nothing played yet, no
                    // enforcement block, an error code listed in the metadata, and the level still
                    // at L1. Because the level then becomes L3, this branch can run once per
                    // object.
                    if (totalPlayed == 0L && !blockedByEnforcement && codesUsed.contains(errorEvent.errorCode) && captionFormat == PlayerUtils.WidevineLevel.L1) {
                        // The original error goes to analytics only; listeners are not told,
                        // because playback is attempted again.
                        reportFatalError(errorEvent);
                        // retry with L3
                        captionFormat = PlayerUtils.WidevineLevel.L3;
                        try {
                            // Prepares the same request again, now with the L3 level. If that
                            // throws, the error becomes MSG_START_ERROR, which reaches listeners
                            // only while the load outcome has not been reported.
                            prepareMedia();
                        } catch (Exception e) {
                            String stackTrace = Log.getStackTraceString(e);
                            Logger.error(TAG, stackTrace);
                            ErrorInfo errorInfo = new ErrorInfo("retryfail", -1, null, stackTrace);
                            int retryErrorCode = toErrorCode(e);
                            handler.obtainMessage(MSG_START_ERROR, new ErrorEvent(retryErrorCode, ErrorMessages.getErrorMessage(retryErrorCode), errorInfo)).sendToTarget();
                        }
                        return;
                    }
                    // Generic retry list. Before anything has played, codes named in the metadata
                    // are removed. For example, if ErrorCodes holds A and B and the metadata lists
                    // B, only A is retried while totalPlayed is 0.
                    List<Integer> retryableCodes = new ArrayList<>(Arrays.asList(ErrorCodes.errorCodes));
                    if (totalPlayed == 0L) {
                        retryableCodes.removeAll(codesUsed);
                    }
                    boolean isErrorAllowed = retryableCodes.contains(errorEvent.errorCode);
                    // Retries once with play(). A second retryable error before the next
                    // STATE_READY goes to MSG_PLAYER_ERROR, as any non-retryable error does.
                    if (retryAllowed && isErrorAllowed) {
                        retryAllowed = false;
                        reportFatalError(errorEvent);
                        play();
                    } else {
                        handler.obtainMessage(MSG_PLAYER_ERROR, errorEvent).sendToTarget();
                    }
                }
            }
        }
    };

    /**
     * Self-reposting task on the main handler, started by scheduleProgressUpdates. It compares
     * against the last values it reported, so with the initial 0 a player still at position 0
     * produces no onProgress call.
     */
    private Runnable progressPoller = new Runnable() {
        private long lastPosition = 0;
        private long lastBuffered = 0;

        @Override
        public void run() {
            long currentPosition = getCurrentPosition();
            long currentBuffered = getBufferedPosition();
            if (currentPosition != lastPosition) {
                for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
                    listener.onProgress(currentPosition);
                }
            }
            if (currentBuffered != lastBuffered) {
                for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
                    listener.onBufferUpdate(currentBuffered);
                }
            }

            lastPosition = currentPosition;
            lastBuffered = currentBuffered;
            // Reposts unconditionally. The chain ends only when destroy removes all callbacks from
            // the handler.
            handler.postDelayed(progressPoller, PROGRESS_POLL_INTERVAL_MS);
        }
    };

    /**
     * Most callbacks do no listener work themselves and post a message, so listeners are called
     * from handleMessage. onCues and onVideoSizeChanged call their weakly held listener directly
     * instead.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            Logger.debug(TAG, "state changed: " + player.getPlayWhenReady() + " " + Logger.getStateName(state));
            // The video surface is attached only once the player is ready; attachPlayerListener
            // covers the case where it is already ready when the listener is added.
            if (state == Player.STATE_READY) {
                player.setVideoSurfaceView(surfaceView);
            }

            // Keeping the old state lets buffering be reported as edges. Entering STATE_BUFFERING
            // sends MSG_LOADING with arg1 1, and going from buffering to ready sends arg1 0; a
            // repeated buffering callback sends nothing.
            int prevState = playbackState;
            playbackState = state;
            switch (state) {
                case Player.STATE_READY:
                    // Each readiness restores the retry budget. The first readiness of a load also
                    // sends onLoaded with playWhenReady true and starts progress polling.
                    retryAllowed = true;
                    requestStart(true);
                    if (prevState == Player.STATE_BUFFERING) {
                        handler.obtainMessage(MSG_LOADING, 0, 0).sendToTarget();
                    }
                    break;
                case Player.STATE_BUFFERING:
                    if (prevState != Player.STATE_BUFFERING) {
                        handler.obtainMessage(MSG_LOADING, 1, 0).sendToTarget();
                    }
                    break;
                case Player.STATE_ENDED:
                    handler.obtainMessage(MSG_ENDED).sendToTarget();
                    break;
                case Player.STATE_IDLE:
                    Logger.debug(TAG, "unexpected state : " + Logger.getStateName(state));
                    break;
            }
            // Sent for every state, idle included, with playWhenReady in arg1 and the state in
            // arg2; handleMessage forwards both to onPlayerStateChanged.
            handler.obtainMessage(MSG_STATE_CHANGED, player.getPlayWhenReady() ? 1 : 0, state).sendToTarget();
        }

        // Runs on a background thread, off the main thread because of the preference reads and
        // writes. Each selected subtitle track's name is compared with the saved caption language
        // and then stored. An event is reported only when a previous value existed and differs, so
        // the first saved language reports nothing.
        private void handleCaptionLanguage(MediaTrack2[] selectableTracks) {
            //caption language change to report
            for (MediaTrack2 track : selectableTracks) {
                if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE) {
                    String prevCaptionLanguage = Prefs.getInstance().getCaptionLanguage(context);
                    if (prevCaptionLanguage != null && !prevCaptionLanguage.equals(track.name)) {
                        reportEvent("captionLanguageChange");
                    }
                    Prefs.getInstance().setCaptionLanguage(context, track.name);
                }
            }
        }

        @Override
        public void onTracksChanged(Tracks trackSelectionInfo) {
            // For remote requests, track changes produce no track messages, no analytics, no
            // selection restore and no adaptive broadcast.
            if (playbackRequest.remote) {
                return;
            }
            // Both lists are built here on the player thread and passed as a Pair; the
            // MSG_TRACKS_CHANGED branch unpacks them in the same order.
            MediaTrack2[] tracks = getAllTracks();
            MediaTrack2[] selectableTracks = buildSelectableTracks();
            handler.obtainMessage(MSG_TRACKS_CHANGED, Pair.create(tracks, selectableTracks)).sendToTarget();
            try {
                EventReporter.reportTrackChange(analytics, selectableTracks);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            if(context != null) {
                // The context check guards the preference calls inside handleCaptionLanguage, and
                // destroy nulls the context.
                new Thread(() -> {
                    handleCaptionLanguage(selectableTracks);
                }).start();
            }

            // Pending selections are applied on the first track change of a streaming request and
            // then cleared, so later track changes don't force them again. A NullPointerException
            // from one track is logged so the remaining tracks are still tried.
            if(playbackRequest.mode.isStreaming()) {
                if (pendingTracks != null && pendingTracks.length > 0) {
                    Logger.debug(TAG, "restore selections");
                    for (MediaTrack2 track : pendingTracks) {
                        try {
                            selectTrack(track);
                        } catch (NullPointerException ex) {
                            Logger.error(TAG, Log.getStackTraceString(ex));
                        }
                    }
                    pendingTracks = null;
                }
            }
            // Reports after every track change whether selection is currently adaptive, since
            // manual picks and AUTO_TRACK change the answer.
            broadcastAdaptive(isAdaptivePlayback());
        }

        @Override
        public void onCues(CueGroup cues) {
            TextOutput listener = cueListenerRef.get();
            if (listener != null) {
                listener.onCues(cues);
            }
        }

        // Player errors are not acted on here; the error path in this class starts from the
        // EXCEPTION_ACTION broadcast handled by exceptionReceiver.
        @Override
        public void onPlayerError(PlaybackException error) {
        }

        // Runs on a background thread. For example, with a saved speed of 1.0 a change to 1.5
        // reports rateChange and saves 1.5; a second callback at 1.5 reports nothing.
        private void handlePlaybackSpeed(PlaybackParameters parameters) {
            // if speed has changed, report event
            float newSpeed = parameters.speed;
            float currSpeed = Prefs.getInstance().getSpeed(context);
            if (newSpeed != currSpeed) {
                reportEvent("rateChange");
            }
            Prefs.getInstance().setSpeed(context, newSpeed);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            Logger.debug(TAG, "params changed");
            // Listeners are told about the new speed through the main handler, without waiting for
            // the preference update on the background thread.
            handler.obtainMessage(MSG_RATE_CHANGED, parameters.speed).sendToTarget();
            new Thread(() -> {
                handlePlaybackSpeed(parameters);
            }).start();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            applyVideoSize(videoSize);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Logger.debug(TAG, "loading " + isLoading);
        }

        // A play/pause change is reported with the current playback state, so listeners receive
        // the same message shape as for a state change.
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            int state = player.getPlaybackState();
            handler.obtainMessage(MSG_STATE_CHANGED, playWhenReady ? 1 : 0, state).sendToTarget();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
            // The media3 Timeline is wrapped in PlaybackTimeline so listeners get the app's own
            // timeline type along with the change reason.
            PlaybackTimeline timelineAdapter = new PlaybackTimeline(timeline);
            handler.obtainMessage(MSG_TIMELINE_CHANGED, Pair.create(timelineAdapter, reason)).sendToTarget();
        }

    };

    /**
     * Runs on the worker thread after seekTo, under lock, and is a no-op once stop has cleared
     * playbackRequest. It keys the resume table by the request's referrer.
     */
    private void savePosition(long position) {
        synchronized (lock) {
            if (playbackRequest == null) {
                return;
            }
            // The resume entry is updated only when Logger.isPlaybackNearEnd accepts the position
            // against durationMs.
            if (Logger.isPlaybackNearEnd(position, durationMs)) {
                String mediaKey = playbackRequest.initParams.referrer;
                sessionStore.updateAutoResume(mediaKey, String.format("%s", position));
            }

            // For offline requests, a seek also marks the stored entry as not deletable.
            PlaybackState source = playbackRequest.mode;
            if (source != null && source.isOffline()) {
                sessionStore.setCanDelete(playbackRequest.initParams.referrer, false);
            }
        }
    }

    /**
     * Receivers are registered at construction, so broadcasts are handled from here until stop.
     * The worker thread starts immediately and ends only in destroy.
     */
    AbstractCalvaRix(Context context, Player player, SurfaceView surfaceView, AnalyticsSession analytics) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.player = player;
        handler = new Handler(Looper.getMainLooper(), this);

        workerThread = new HandlerThread(TAG);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        listeners = new CopyOnWriteArraySet<>();
        captions = new ArrayList<>();

        this.analytics = analytics;

        sessionStore = DbAdapter.getInstance(context);

        registerReceivers();
    }

    /**
     * Both receivers are registered for the life of the object but unregistered in stop(). A
     * later onLoadRequested registers them again.
     */
    private void registerReceivers() {
        // LocalBroadcastManager delivers only in-process broadcasts, and calls both receivers on
        // the main thread.
        IntentFilter exceptionFilter = new IntentFilter(EXCEPTION_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(exceptionReceiver, exceptionFilter);

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(TP_TC_TP_ACTION);
        stateFilter.addAction(SERVER_RESUME_ACTION);
        stateFilter.addAction(ENF_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, stateFilter);
    }

    /**
     * An analytics failure is logged without blocking the listeners. onLoaded is skipped once stop
     * has cleared playbackRequest.
     */
    private void notifyLoaded(boolean playWhenReady) {
        try {
            if (analytics != null) {
                EventReporter.reportLoaded(analytics, playWhenReady);
            }
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            if(playbackRequest != null)
                listener.onLoaded(playbackRequest.initParams);
        }
        // Only the already-prepared start path, requestStart(false) from startPlayback, applies
        // the device-based bitrate cap here; a start reached through STATE_READY passes true and
        // skips it.
        if (!playWhenReady) {
            applyPreferredTracks();
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player == null) {
            //player released
            return;
        }
        if (player instanceof MediaController) {
            MediaController sessionPlayer = (MediaController) player;
            // Only a connected controller is asked for its session state.
            if (sessionPlayer.isConnected()) {
                if (sessionPlayer.getPlaybackState() == Player.STATE_IDLE) {
                    // idle session player needs preparing before it can play
                    player.prepare();
                }
            }
        }
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Picks and seeks to a start position by combining the stored resume entry, the server range,
     * the clip bounds in the init params, the caller's requested start and the auto-resume option,
     * then records the resume type in analytics. Runs under lock and does nothing after stop.
     */
    private void resumePlayback(TimeRange serverResume) {
        synchronized (lock) {
            if (playbackRequest == null) {
                return;
            }
            int startPosition;

            ErrorOrigin errorOrigin = ErrorOrigin.NONE;
            try {
                VdoInitParams params = playbackRequest.initParams;
                // The key is the decoded videoId when one is present, otherwise the referrer. If
                // decoding throws, resumeKey keeps its previous value.
                resumeKey = params.videoId == null ? params.referrer : Logger.decodeVideoId(params.videoId);
            } catch (UnsupportedEncodingException | JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            // The stored entry pairs the saved position, as a string, with the date it was saved.
            Pair<String, Date> clientResume = sessionStore.getAutoResume(resumeKey);
            // No stored entry yet: the server start is used when enabled, otherwise 0, and that
            // choice is inserted so the next load finds a client entry.
            if(clientResume == null) {
                if (serverResume.enabled) {
                    // will enter here first time
                    startPosition = (int) serverResume.start;
                    errorOrigin = ErrorOrigin.SERVER;
                } else {
                    errorOrigin = ErrorOrigin.NONE;
                    startPosition = 0;
                }
                // save initial setting in db
                sessionStore.insertAutoResume(resumeKey, String.valueOf(startPosition));
            } else { // get saved location
                // Stored entry: its position is used, with client origin, unless the server range
                // is enabled with a non-zero end smaller than the entry's age. For example, an
                // entry saved 600000 ms ago with an end of 300000 gives way to the server start,
                // while an end of 0 never overrides.
                try {
                    String stRestoreTime = clientResume.first;
                    Date dtSaveDate = clientResume.second;
                    startPosition = Integer.parseInt(stRestoreTime);
                    errorOrigin = ErrorOrigin.CLIENT;
                    if (serverResume.enabled) {
                        long startTime = serverResume.start;
                        long expiry = serverResume.end;
                        long savedAge = System.currentTimeMillis() - dtSaveDate.getTime();
                        // the server position wins once the saved entry is older than the expiry
                        if (expiry != 0L && expiry < savedAge) {
                            startPosition = (int) startTime;
                            errorOrigin = ErrorOrigin.SERVER;
                        }
                    }
                } catch (Exception ignored) {
                    // Any parse or date failure leaves -1, which later counts as below the 2000
                    // threshold.
                    startPosition = -1;
                }
            }

            // position starts as initParams.startQuality, or as clipStartMs when autoPlay is
            // false, and takes priority over the stored resume whenever it is zero or more.
            VdoInitParams initParams = playbackRequest.initParams;
            long position = initParams.startQuality;
            if (!initParams.autoPlay) {
                position = initParams.clipStartMs;
            } else {
                long videoStartTime = initParams.clipStartMs;
                long videoEndTime = initParams.clipEndMs;
                // resume is not allowed outside startTime & endTime
                if ((videoStartTime > 0) && (videoEndTime > 0) && (videoEndTime > videoStartTime)) {
                    long savedPosition = startPosition;
                    if (savedPosition < videoStartTime || savedPosition > videoEndTime) {
                        startPosition = 0;
                    }
                }
            }

            // A negative requested start is treated as no request.
            int requestedStart = Math.max(playbackRequest.startPosition, 0);

            final boolean isResumeAllowed;

            // Previews always allow resume. Otherwise the enableAutoResume option must be exactly
            // TRUE, so a null option disables it.
            if (!playbackRequest.initParams.preview) {
                isResumeAllowed = Boolean.TRUE.equals(capabilities.getPlayerConfig().getOptions().getEnableAutoResume());
            } else {
                isResumeAllowed = true;
            }

            // Priority: a caller start above 0, then a non-negative position from the init params,
            // then the stored resume when allowed, else 0. For example, requestedStart 0, position
            // -1, resume allowed and a stored 42000 seeks to 42000.
            if (requestedStart > 0) {
                // start position requested by the caller
                position = requestedStart;
                errorOrigin = playbackRequest.startPosition == 0 ? ErrorOrigin.SDK : ErrorOrigin.NONE;
            } else if (position >= 0L) {
                // config start time has priority over client restore time
                errorOrigin = ErrorOrigin.SDK;
            } else if (isResumeAllowed) {
                position = startPosition;
            } else {
                position = 0L;
            }
            Logger.debug(TAG, "resume to " + position);

            // start over when the resume point is within 5 s of the end
            if (!(playbackRequest.remote) && ((durationMs - position) <= 5000L)) {
                // Example: with durationMs 120000 and position 117000 the gap is 3000, which is at
                // most 5000, so playback starts at 0. While durationMs is still 0, every
                // non-negative position meets this test.
                player.seekTo(0L);
            } else {
                player.seekTo(position);
            }

            player.setPlayWhenReady((isResumeAllowed && startPosition >= 2000) ? playbackRequest.playWhenReady : playbackRequest.playWhenReady);

            // report analytics
            if (errorOrigin != ErrorOrigin.NONE && position != 0L) {
                // The resume type is reported only when the position came from a known origin and
                // is non-zero.
                analytics.setResumeType(errorOrigin.getValue());
            }
        }
    }

    /**
     * Reports to analytics, then tells listeners. The message comes from ErrorMessageCatalog when
     * it has the code, otherwise from the event.
     */
    private void notifyError(ErrorEvent errorEvent) {
        try {
            if (analytics != null) {
                EventReporter.reportError(analytics, TAG, Logger.getNetworkType(context), errorEvent);
            }
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        Map<Integer, ErrorDetail> errorDetails = ErrorMessageCatalog.getInstance(this.context).getMessages();

        // For example, if the catalog holds an entry for the event's code, its text replaces
        // errorEvent.message for every listener.
        String message = errorDetails.containsKey(errorEvent.errorCode) ?
                errorDetails.get(errorEvent.errorCode).getMessage() : errorEvent.message;
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            if(playbackRequest != null)
                listener.onError(playbackRequest.initParams,
                        new PlayerError(errorEvent.errorCode, message, errorEvent.errorInfo.statusCode));
        }
    }

    /**
     * Builds and prepares the media item for playbackRequest. It applies caption language and
     * bitrate limits to playerParams, attaches metadata and extras, clips when asked, sets repeat
     * mode, speed and playWhenReady, and prepares the player. It expects playerParams to have been
     * loaded from the player first. Called by startPlayback for unprepared requests and by the L3
     * fallback.
     */
    private void prepareMedia() {
        if (playbackRequest == null) {
            return;
        }
        if (!playbackRequest.remote) {
            // Offline requests let the subclass prepare its offline source before anything else.
            // Pending selections are kept only for non-offline requests.
            if (playbackRequest.mode.isOffline()) {
                prepareOfflineSource();
            }
            pendingTracks = playbackRequest.mode.isOffline() ? null : playbackRequest.selectedTracks;
        }
        Caption defaultCaption = Logger.selectCaptionTrack(context, captions);
        // The init-params caption language is taken from initParams.playbackData.
        String initCaptionLanguage = playbackRequest.initParams.playbackData;
        String requestCaptionLanguage = playbackRequest.captionLanguage;
        String savedCaptionLanguage = Prefs.getInstance().getCaptionLanguage(context);
        // The saved language is used only if a caption in that language exists in captions.
        boolean savedLanguageAvailable = Logger.containsLanguage(savedCaptionLanguage, captions);
        // preferred caption language: saved one, then request, then init params, then default caption
        if (!playbackRequest.remote && Boolean.TRUE.equals(capabilities.getPlayerConfig().getOptions().getConserveSelectedCaptionLanguage()) && savedLanguageAvailable) {
            // Only the first matching branch applies. The saved language also needs the
            // conserve-caption option to be TRUE and the request to be local.
            playerParams = playerParams.buildUpon().setPreferredTextLanguage(savedCaptionLanguage).build();
            player.setTrackSelectionParameters(playerParams);
        } else if (requestCaptionLanguage != null) {
            playerParams = playerParams.buildUpon().setPreferredTextLanguage(requestCaptionLanguage).build();
            player.setTrackSelectionParameters(playerParams);
        } else if (!Logger.isNullOrEmpty(initCaptionLanguage)) {
            playerParams = playerParams.buildUpon().setPreferredTextLanguage(initCaptionLanguage).build();
            player.setTrackSelectionParameters(playerParams);
        } else if (defaultCaption != null && !Logger.isNullOrEmpty(defaultCaption.getLang())) {
            playerParams = playerParams.buildUpon().setPreferredTextLanguage(defaultCaption.getLang()).build();
            player.setTrackSelectionParameters(playerParams);
        }

        // Bitrate limits apply only to local streaming requests.
        if (!playbackRequest.remote && playbackRequest.mode.isStreaming()) {
            int maxBitrateKbps = playbackRequest.initParams.maxBitrate;
            boolean savedBitrateApplied;
            // With the conserve-quality option TRUE, the bitrate saved by selectTrack is used
            // directly as the cap; it is already in bits per second.
            if (Boolean.TRUE.equals(capabilities.getPlayerConfig().getOptions().getConserveQualityAcrossSession())) {
                int savedBitrate = Prefs.getInstance().getVideoBitrate(context);
                if (savedBitrate > 0) {
                    playerParams = playerParams.buildUpon().setMaxVideoBitrate(savedBitrate).build();
                    player.setTrackSelectionParameters(playerParams);
                    savedBitrateApplied = true;
                } else {
                    savedBitrateApplied = false;
                }
            } else {
                // maxBitrate is in kbps. For example, 1500 becomes a cap of 1500000 bps, while 0
                // or Integer.MAX_VALUE means no cap from the request.
                if (maxBitrateKbps > 0 && maxBitrateKbps < Integer.MAX_VALUE) {
                    playerParams = playerParams.buildUpon().setMaxVideoBitrate(maxBitrateKbps * 1000).build();
                    player.setTrackSelectionParameters(playerParams);
                } else {
                    try {
                        // Fallback cap from the metadata, also in kbps. A parse failure leaves the
                        // cap unset.
                        int defaultBitrateKbps = new MetaParser(playbackRequest.metaJson).getDesiredBitrate();
                        Logger.debug(TAG, "dbkbps " + defaultBitrateKbps);
                        if (defaultBitrateKbps > 0) {
                            playerParams = playerParams.buildUpon().setMaxVideoBitrate(defaultBitrateKbps * 1000).build();
                            player.setTrackSelectionParameters(playerParams);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                }
                savedBitrateApplied = false;
            }
            // allowRewind sets forceLowestBitrate, and allowSeek or an applied saved bitrate sets
            // forceHighestSupportedBitrate. Either flag makes isAdaptivePlayback return false.
            playerParams = playerParams.buildUpon()
                    .setForceLowestBitrate(playbackRequest.initParams.allowRewind)
                    .setForceHighestSupportedBitrate(playbackRequest.initParams.allowSeek || savedBitrateApplied)
                    .build();
            player.setTrackSelectionParameters(playerParams);
        }

        String userAgent = Logger.buildUserAgent(context, TAG);
        // The subclass builds the item with the current level, which is L3 after the fallback.
        MediaItem mediaItem = buildMediaSource(new Handler(Looper.getMainLooper()), userAgent, captionFormat);
        // Extras carried in the item's MediaMetadata: offline flag (local requests only), metadata
        // JSON, media id, encoded init params and the audio-only flag.
        Bundle extras = new Bundle();
        if (!playbackRequest.remote) {
            extras.putBoolean("isOffline", playbackRequest.mode.isOffline());
        }
        extras.putString("metaData", playbackRequest.metaJson);
        extras.putString("mediaId", playbackRequest.initParams.referrer);
        extras.putString("vdoInitParams", PlayerUtils.encodeInitParams(playbackRequest.initParams));
        extras.putBoolean("isAudio", capabilities.isAudioOnly());
        MediaMetadata mediaMetadata;
        try {
            MetaParser parser = new MetaParser(playbackRequest.metaJson);
            MediaItemInfo mediaInfo = playbackRequest.initParams.thumbnail;
            // Thumbnail info from the init params wins over the metadata. Otherwise the artwork is
            // the first poster URL, and no poster leaves the artwork null.
            String title = mediaInfo != null ? mediaInfo.getName() : parser.getTitle();
            String description = mediaInfo != null ? mediaInfo.getSubtitle() : parser.getDescription();
            Uri artworkUri = mediaInfo != null ? mediaInfo.getUri()
                    : parser.getPosterUrls() != null && parser.getPosterUrls().length >= 1 ? Uri.parse(parser.getPosterUrls()[0]) : null;
            mediaMetadata = new MediaMetadata.Builder()
                    .setArtworkUri(artworkUri)
                    .setTitle(title)
                    .setDisplayTitle(title)
                    .setDescription(description)
                    .setExtras(extras)
                    .build();
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            // A metadata parse failure still lets the item play, just without MediaMetadata.
            mediaMetadata = null;
        }
        if (mediaMetadata != null) {
            mediaItem = mediaItem.buildUpon().setMediaMetadata(mediaMetadata).build();
        }
        VdoInitParams initParams = playbackRequest.initParams;
        long clipStart = initParams.clipStartMs;
        // Clipping needs the clip start below durationMs and some positive bound, so with
        // durationMs 0 nothing is clipped. For example, a start of 0 and an end of 30000 on a
        // 60000 ms item clips to 0 to 30000.
        if (clipStart < durationMs && (clipStart > 0L || initParams.clipEndMs > 0L)) {
            long startMs = Math.max(clipStart, 0L);
            long endMs = playbackRequest.initParams.clipEndMs;
            // A missing end, or one at or above Integer.MAX_VALUE, clips only the start and plays
            // to the end of the source.
            if (endMs <= 0L || endMs >= 2147483647L) {
                endMs = C.TIME_END_OF_SOURCE;
            }
            // The clip is applied only when autoPlay is true.
            if (playbackRequest.initParams.autoPlay) {
                mediaItem = mediaItem.buildUpon()
                        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(startMs)
                                .setEndPositionMs(endMs)
                                .build())
                        .build();
            }
        }
        player.setRepeatMode(playbackRequest.repeatMode);
        setPlaybackSpeed(playbackRequest.speed);
        // playWhenReady comes from initParams.showControls and is set before the item is given to
        // the player and prepared.
        player.setPlayWhenReady(playbackRequest.initParams.showControls);
        player.setMediaItem(mediaItem);
        player.prepare();
        // Local requests in subclasses other than NonSecurePlayer resume here only when offline.
        // For the other local cases, resumePlayback runs only when a server-resume broadcast
        // arrives.
        if (!playbackRequest.remote && !(this instanceof NonSecurePlayer)) {
            PlaybackState source = playbackRequest.mode;
            if (source == null || !source.isOffline()) {
                return;
            }
        }
        resumePlayback(new TimeRange());
    }

    /**
     * Unknown or zero sizes are skipped, as is a listener that has been collected.
     */
    private void applyVideoSize(VideoSize videoSize) {
        CalvaRix.VideoSizeListener listener = videoSizeListenerRef.get();
        if (videoSize != VideoSize.UNKNOWN && videoSize.width > 0 && videoSize.height > 0 && listener != null) {
            listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
        }
    }

    /**
     * Posts MSG_REQUEST_PLAY and starts progress polling once per load. The flag is checked and
     * set on the calling thread, so a later READY callback does nothing.
     */
    private void requestStart(boolean playWhenReady) {
        if (!startRequested) {
            startRequested = true;
            postPlayRequest(playWhenReady);
            scheduleProgressUpdates();
        }
    }


    /**
     * Handles MSG_START. It does nothing after stop, loads playerParams from the player, prepares
     * an unprepared request from scratch, and attaches the player listener.
     */
    private void startPlayback() {
        if (playbackRequest == null) {
            return;
        }
        // Must come before prepareMedia, which builds every change on top of playerParams.
        refreshParams();
        if (!playbackRequest.prepared) {
            // Stopping and clearing the items ensures the unprepared request replaces whatever the
            // player held.
            player.stop();
            player.clearMediaItems();
            prepareMedia();
        }
        attachPlayerListener();
        // already prepared: start right away
        if (playbackRequest.prepared) {
            // A request that is already prepared reports its load immediately with playWhenReady
            // false, which also applies the bitrate cap in notifyLoaded.
            requestStart(false);
        }
    }

    /**
     * Called before any track change is built, so edits start from the player's current
     * parameters.
     */
    private void refreshParams() {
        playerParams = player.getTrackSelectionParameters();
    }

    private void notifyEnded() {
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            if(playbackRequest != null)
                listener.onMediaEnded(playbackRequest.initParams);
        }
    }

    /**
     * The removal before posting keeps a single polling chain when a new load starts polling
     * again.
     */
    private void scheduleProgressUpdates() {
        handler.removeCallbacks(progressPoller);
        handler.post(progressPoller);
    }

    /**
     * Maps the failure to a caption error: an unknown host gives a network error, a malformed URL
     * gives an invalid URL, and anything else means the file could not be parsed.
     */
    private static void reportSubtitleError(Exception e, CaptionListener listener) {
        CaptionListener.CaptionError captionError = null;

        if (e instanceof UnknownHostException)
            captionError = CaptionListener.CaptionError.NETWORK_ERROR;
        else if (e instanceof MalformedURLException)
            captionError = CaptionListener.CaptionError.INVALID_FILE_URL;
        else
            captionError = CaptionListener.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE;

        listener.onCaptionError(captionError);
    }


    /**
     * Every search starts a new thread, because the download and parsing block.
     */
    private void loadSubtitles(String subtitleURL, String query, CaptionListener listener) {
        new Thread(() -> parseSubtitles(subtitleURL, listener, query)).start();
    }

    // for first time set cache and then anytime return cache value
    private final ConcurrentHashMap<String, Subtitle> subtitleCache = new ConcurrentHashMap<>();
    /**
     * Downloads and parses a subtitle file on the first request for a URL and caches the result by
     * URL. It then keeps the cues whose text contains the query, ignoring case, and posts them to
     * the listener on the main thread. A failed download or parse is not cached, so the next
     * search tries again.
     */
    private void parseSubtitles( String subtitleURL, CaptionListener listener, String query) {
        List<Cue> subtitleExoPlayer = new ArrayList<>();
        if(!subtitleCache.containsKey(subtitleURL)) {
            //it is a new request
            Subtitle subtitle;
            try {
                InputStream inputStream;
                URL url;
                // Anything without an http or https scheme is treated as a local path and opened
                // as a file URL.
                if (subtitleURL.contains("https://") || subtitleURL.contains("http://")) {
                    url = new URL(subtitleURL);
                } else {
                    // local file path
                    url = new URL("file://" + subtitleURL);
                }
                inputStream = url.openStream();
                subtitle = new SubtitleParser().parse(inputStream);
            } catch (Exception e) {
                Logger.debug(TAG, "Subtitle parser failed with msg:" + e.getMessage());
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> reportSubtitleError(e, listener));
                return;
            }
            subtitleExoPlayer.addAll(subtitle.getCues());
            subtitleCache.put(subtitleURL, subtitle);
        }else {
          //request which is already cached
            if (subtitleCache != null && subtitleCache.get(subtitleURL) != null) {
                Subtitle subtitleFromCache = subtitleCache.get(subtitleURL);
                if(subtitleFromCache != null)
                    subtitleExoPlayer.addAll(subtitleFromCache.getCues());
            }
        }
        // keep only cues whose text contains the query
        List<Cue> targetCues = new ArrayList<>();
        for (Cue abstractCue : subtitleExoPlayer) {
            if (abstractCue.getText() != null) {
                // Matching ignores case; for example, the query "Hello" matches the cue "oh hello
                // there".
                if ((abstractCue.getText().toLowerCase()).contains(query.toLowerCase())) {
                    Cue exoPlayerCue = new Cue(abstractCue);
                    targetCues.add(exoPlayerCue);
                }
            }
        }
        // Results are always posted, possibly as an empty list when nothing matches.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> notifySubtitles(listener, targetCues));
    }


    /**
     * The playWhenReady flag travels boxed in msg.obj and is unboxed in the MSG_REQUEST_PLAY
     * branch.
     */
    private void postPlayRequest(boolean playWhenReady) {
        handler.obtainMessage(MSG_REQUEST_PLAY, playWhenReady).sendToTarget();
    }

    /**
     * Lists all supported tracks in the player's current track groups as MediaTrack2 entries. The
     * group index g counts every group, including those that yield no tracks, so it matches the
     * group's position in getCurrentTracks.
     */
    private MediaTrack2[] getAllTracks() {
        if (player == null) {
            return new MediaTrack2[0];
        }
        final List<MediaTrack2> allTracks = new ArrayList<>();
        ImmutableList<Tracks.Group> mappedTrackInfo = player.getCurrentTracks().getGroups();
        int g = 0;
        for (Tracks.Group trackGroup : mappedTrackInfo) {
            TrackGroup trackGroups = trackGroup.getMediaTrackGroup();
            int trackType = trackGroup.getType();
            final String mediaId = trackGroups.id;
            for (int t = 0; t < trackGroups.length; t++) {
                // Support is checked with capability limits allowed to be exceeded. Video tracks
                // must also pass the device decode check further down.
                if (trackGroup.isTrackSupported(t, true)) {
                    Format format = trackGroups.getFormat(t);
                    if (trackType == C.TRACK_TYPE_TEXT && format.label == null) {
                        continue;
                    }
                    // video formats without a bitrate are ignored
                    if (trackType == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) {
                        continue;
                    }
                    MediaTrack2 track = Logger.createTrackInfo(g, mediaId, t, trackType, format);
                    // Video tracks the device can't decode are left out, so they can't be offered
                    // or selected.
                    if (trackType == C.TRACK_TYPE_VIDEO) {
                        if (PlayerUtils.INSTANCE.canDecodeFormat(context, format)) {
                            allTracks.add(track);
                        }
                    } else {
                        allTracks.add(track);
                    }
                }
            }
            g++;
        }
        return allTracks.toArray(new MediaTrack2[0]);
    }

    // index of the selected caption among all caption tracks, -1 when no caption is selected
    private int findSelectedCaptionIndex() {
        MediaTrack2[] tracks = getAvailableTracks();
        Log.i(TAG, tracks.length + " tracks available");
        ArrayList<MediaTrack2> onlyCaptions = new ArrayList<>();
        for (MediaTrack2 track : tracks) {
            if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE) {
                onlyCaptions.add(track);
            }
        }
        MediaTrack2[] selectableTracks = getSelectedTracks();
        MediaTrack2 selectedCaption = null;
        for (MediaTrack2 track : selectableTracks) {
            if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE) {
                selectedCaption = track;
                break;
            }
        }
        // searchCaptions uses the result as an index into captions, so the player's subtitle track
        // order has to match that list.
        if (selectedCaption != null) {
            for (int i = 0; i < onlyCaptions.size(); i++) {
                if (onlyCaptions.get(i).equals(selectedCaption)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Lists only the selected tracks within selected groups, keyed by group index, with the same
     * label and bitrate filters as getAllTracks. HashMap iteration means output order is not
     * guaranteed to follow group order.
     */
    private MediaTrack2[] buildSelectableTracks() {
        if (player == null) {
            return new MediaTrack2[0];
        }
        ImmutableList<Tracks.Group> mappedTrackInfo = player.getCurrentTracks().getGroups();
        /* map from group index => selected group */
        Map<Integer, Tracks.Group> rendererEntries = new HashMap<>();
        int g = 0;
        // g counts every group, so the stored key is the group's real position even when groups
        // before it are unselected.
        for (Tracks.Group entry : mappedTrackInfo) {
            if (entry.isSelected()) {
                rendererEntries.put(g, entry);
            }
            g++;
        }
        List<MediaTrack2> availableTracks = new ArrayList<>();
        for (Map.Entry<Integer, Tracks.Group> rendererEntry : rendererEntries.entrySet()) {
            TrackGroup trackGroups = rendererEntry.getValue().getMediaTrackGroup();
            int trackType = rendererEntry.getValue().getType();
            final String mediaId = trackGroups.id;

            for (int t = 0; t < trackGroups.length; t++) {
                if (rendererEntry.getValue().isTrackSelected(t)) {
                    Format format = trackGroups.getFormat(t);
                    if (trackType == C.TRACK_TYPE_TEXT && format.label == null) {
                        continue;
                    }
                    // video formats without a bitrate are ignored
                    if (trackType == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) {
                        continue;
                    }
                    MediaTrack2 track = Logger.createTrackInfo(rendererEntry.getKey(), mediaId, t, trackType, format);
                    availableTracks.add(track);

                }
            }
        }
        return availableTracks.toArray(new MediaTrack2[0]);
    }

    // adaptive when bitrate is not forced, not offline and more than one video track is selected
    private boolean isAdaptivePlayback() {
        if (playerParams == null) {
            return false;
        }
        if (playerParams.forceHighestSupportedBitrate || playerParams.forceLowestBitrate) {
            return false;
        }
        if (playbackRequest != null) {
            if (playbackRequest.mode != null)
                if (playbackRequest.mode.isOffline())
                    return false;
        }
        // For example, two selected video tracks of one adaptive group give true, while a manual
        // override selecting one track gives false.
        MediaTrack2[] tracks = getSelectedTracks();
        int numVideoTracks = 0;
        for (MediaTrack2 track : tracks) {
            if (track.type == MediaTrack2.TRACK_TYPE_VIDEO) {
                numVideoTracks++;
            }
        }

        return numVideoTracks > 1;
    }

    private void notifyPlayerState(boolean playWhenReady, int playbackState) {
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void notifyMetadata(Watermark[] metadataEntries) {
        CalvaRix.MetadataListener listener = metadataListenerRef.get();
        if (listener != null) {
            listener.onMetadata(metadataEntries);
        }
    }

    private void notifyTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selectableTracks) {
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            listener.onTracksChanged(tracks, selectableTracks);
        }
    }

    /**
     * Adds playerListener to the player.
     */
    private void attachPlayerListener() {
        player.addListener(playerListener);

        // A player that is already ready sends no further READY callback, so the video size and
        // the surface are applied here.
        if (player.getPlaybackState() == Player.STATE_READY) {
            applyVideoSize(player.getVideoSize());
            player.setVideoSurfaceView(surfaceView);
        }
    }

    /**
     * Reports a load failure to analytics and then to every listener through onLoadError. Unlike
     * notifyError, the event's own message is used without a catalog lookup.
     */
    private void reportFailure(ErrorEvent errorEvent) {
        try {
            if (analytics != null) {
                EventReporter.reportLoadError(analytics, TAG, Logger.getNetworkType(context), errorEvent);
            }
        } catch (JSONException | NullPointerException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            if(playbackRequest != null)
                listener.onLoadError(playbackRequest.initParams,
                        new PlayerError(errorEvent.errorCode, errorEvent.message, errorEvent.errorInfo.statusCode));
        }
    }

    /**
     * Applies one track choice to playerParams and the player. TURN_OFF_CAPTIONS and AUTO_TRACK
     * are handled before the track id is decoded; other tracks become a single override for their
     * type.
     */
    private void selectTrack(MediaTrack2 track) {
        if (player == null || playerParams == null) {
            return;
        }
        // Text stays disabled until some text track is selected, because the override path below
        // re-enables its type.
        if (track == MediaTrack2.TURN_OFF_CAPTIONS) {
            playerParams = playerParams.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build();
            player.setTrackSelectionParameters(playerParams);
            return;
        }
        // reset override
        if (track == MediaTrack2.AUTO_TRACK) {
            // Clearing the video overrides and both force flags returns to adaptive selection.
            playerParams = playerParams.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(false)
                    .build();
            player.setTrackSelectionParameters(playerParams);
            return;
        }

        // The group and track indexes are decoded from track.id; a negative value means the id
        // can't be used.
        int pg = Logger.extractHighByte(track.id);
        int pt = Logger.getLowestFiveBits(track.id);
        if (pg < 0 || pt < 0) {
            Logger.error(TAG, String.format(Locale.US, "bad index + [%d, %d]", pg, pt));
            return;
        }
        // The group is looked up by type and track.groupId; pg is only checked for being
        // non-negative.
        ImmutableList<Tracks.Group> mappedTrackInfo = player.getCurrentTracks().getGroups();
        final int trackType;
        if (track.type == MediaTrack2.TRACK_TYPE_VIDEO) {
            trackType = C.TRACK_TYPE_VIDEO;
        } else if (track.type == MediaTrack2.TRACK_TYPE_AUDIO) {
            trackType = C.TRACK_TYPE_AUDIO;
        } else if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE) {
            trackType = C.TRACK_TYPE_TEXT;
        } else {
            trackType = -1;
        }
        Tracks.Group trackSelector = null;
        for (Tracks.Group rendererEntry : mappedTrackInfo) {
            // A track of an unknown type maps to -1, matches no group type, and so returns here.
            if (rendererEntry.getMediaTrackGroup().type == trackType && rendererEntry.getMediaTrackGroup().id.equals(track.groupId)) {
                trackSelector = rendererEntry;
                break;
            }
        }
        if (trackSelector == null) {
            return;
        }

        if (trackType != -1) {
            // Clearing the type's overrides first keeps a single override per type, and the type
            // is re-enabled in case captions were turned off.
            playerParams = playerParams.buildUpon()
                    .clearOverridesOfType(trackType)
                    .setTrackTypeDisabled(trackType, false)
                    .addOverride(new TrackSelectionOverride(trackSelector.getMediaTrackGroup(), pt))
                    .build();
            player.setTrackSelectionParameters(playerParams);

            // A video choice saves its bitrate plus a step to the preferences; prepareMedia later
            // uses that value as the cap when conserve quality is on.
            if (trackType == C.TRACK_TYPE_VIDEO) {
                int selectedBitrate = trackSelector.getMediaTrackGroup().getFormat(pt).bitrate;
                Prefs.getInstance().setVideoBitrate(context, selectedBitrate + computeBitrateStep(selectedBitrate));
            }
        }
    }

    /**
     * Returns the step added to a stored video bitrate. For example, with tracks of 800000,
     * 1500000 and 3000000, choosing 3000000 stores 4000000 and choosing 1500000 stores 1550000, so
     * the stored cap is always above the chosen track's bitrate.
     */
    private int computeBitrateStep(int selectedBitrate) {
        int maxBitrate = 0;
        MediaTrack2[] tracks = getAllTracks();
        for (MediaTrack2 track : tracks) {
            if (track.type == MediaTrack2.TRACK_TYPE_VIDEO && maxBitrate < track.bitrate) {
                maxBitrate = track.bitrate;
            }
        }
        return ((selectedBitrate == maxBitrate) ? 1000000 : 50000);
    }

    /**
     * Adds one JSON record per track to analytics, with type, codec, size and the given support
     * flag.
     */
    private void writeTrackInfo(MediaTrack2 track, String supported) {
        try {
            JSONObject trackDetail = new JSONObject();
            trackDetail.put("type", track.type);
            trackDetail.put("codec", track.codec);
            trackDetail.put("height", track.height);
            trackDetail.put("width", track.width);
            trackDetail.put("supported", supported);
            analytics.addTrackSupport(trackDetail.toString());
        } catch (JSONException ex) {
            Logger.error(TAG, "Error while adding track to JSONArray: " + ex.getMessage());
        }
    }

    private void notifyTimelineChanged(PlaybackTimeline timeline, int reason) {
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            listener.onTimelineChanged(timeline, reason);
        }
    }

    private static void notifySubtitles(CaptionListener listener, List<Cue> cues) {
        listener.onCaptionsLoaded(cues);
    }

    /**
     * Scans the supported video tracks with a known bitrate. The highest bitrate the device can
     * decode becomes the max video bitrate, and every bitrate seen, decodable or not, is
     * broadcast. For example, decodable 1M and 2M plus undecodable 4M give a cap of 2M and the set
     * {1M, 2M, 4M}.
     */
    private void applyPreferredTracks() {
        List<MediaTrack2> unsupportedTracks = new ArrayList<>();
        if (player == null) {
            return;
        }
        int playbackBitrate = 0;
        List<MediaTrack2> supportedVideoTracks = new ArrayList<>();
        Set<Integer> availableBitrateSet = new HashSet<>();
        ImmutableList<Tracks.Group> mappedTrackInfo = player.getCurrentTracks().getGroups();
        int g = 0;
        for (Tracks.Group trackGroup : mappedTrackInfo) {
            TrackGroup trackGroups = trackGroup.getMediaTrackGroup();
            int trackType = trackGroup.getType();

            if (trackType == C.TRACK_TYPE_VIDEO) {
                final String mediaId = trackGroups.id;
                for (int t = 0; t < trackGroups.length; t++) {
                    if (trackGroup.isTrackSupported(t, true)) {
                        Format format = trackGroups.getFormat(t);
                        if (format.bitrate > 0) {
                            MediaTrack2 track = Logger.createTrackInfo(g, mediaId, t, trackType, format);
                            availableBitrateSet.add(format.bitrate);
                            if (!PlayerUtils.INSTANCE.canDecodeFormat(context, format)) {
                                unsupportedTracks.add(track);    //device cannot decode
                            } else {
                                if (playbackBitrate < track.bitrate) {
                                    playbackBitrate = track.bitrate;
                                }
                                supportedVideoTracks.add(track);
                            }
                        }
                    }
                }
            }
            g++;
        }

        // If no track can be decoded, no cap is set.
        if (playbackBitrate != 0) {
            // cap at the highest bitrate the device can decode
            playerParams = playerParams.buildUpon()
                    .setMaxVideoBitrate(playbackBitrate)
                    .build();
            player.setTrackSelectionParameters(playerParams);
        }

        MediaTrack2[] supportedList = supportedVideoTracks.toArray(new MediaTrack2[0]);
        MediaTrack2[] unsupportedList = unsupportedTracks.toArray(new MediaTrack2[0]);
        // Support records go to analytics before the bitrate set is broadcast.
        writeTrackSupport(supportedList, unsupportedList);
        broadcastBitrates(availableBitrateSet);
    }

    void reportEvent(String event) {
        if (analytics != null) {
            analytics.addEvent(event, "");
        }
    }

    /**
     * Reports the error to analytics only, with its ErrorInfo rebuilt from the same fields plus a
     * true final argument. Failures are logged.
     */
    private void reportFatalError(ErrorEvent errorEvent) {
        try {
            ErrorInfo info = errorEvent.errorInfo;
            ErrorInfo errorInfo = new ErrorInfo(
                    info.name, info.statusCode,
                    info.url, info.response, true);
            ErrorEvent errorEventFatal = new ErrorEvent(
                    errorEvent.errorCode, errorEvent.message, errorInfo
            );
            if (analytics != null) {
                EventReporter.reportError(analytics, TAG, Logger.getNetworkType(context), errorEventFatal);
            }
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Runs on the main looper for every message posted to handler. It returns true for the codes
     * it knows and false otherwise, so any other message falls through to the Handler's own
     * handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            // The first start error of a load becomes onLoadError; later ones, and any after stop,
            // are dropped.
            case MSG_START_ERROR:
                if (stopped) {
                    return true;
                }
                if (!loadReported) {
                    loadReported = true;
                    reportFailure((ErrorEvent) msg.obj);
                }
                return true;

            case MSG_START:
                if (!stopped && !released) {
                    try {
                        startPlayback();
                    } catch (Exception | NoClassDefFoundError e) {
                        String stackTrace = Log.getStackTraceString(e);
                        Logger.error(TAG, stackTrace);
                        ErrorInfo errorInfo = new ErrorInfo("startFail", -1, null, stackTrace);
                        int errorCode;
                        if (e instanceof UnsupportedDrmException) {
                            if (((UnsupportedDrmException) e).reason == 1) {
                                errorCode = 1251;
                            } else {
                                errorCode = 6151;
                            }
                        } else {
                            errorCode = 6101;
                        }
                        handler.obtainMessage(MSG_START_ERROR, new ErrorEvent(errorCode, ErrorMessages.getErrorMessage(errorCode), errorInfo)).sendToTarget();
                    }
                    return true;
                }
                Logger.debug(TAG, "stopped or released, skip start");
                return true;

            case MSG_REQUEST_PLAY: {
                if (stopped) {
                    return true;
                }
                // From here on the load counts as reported, so later player errors go to onError.
                loadReported = true;
                notifyLoaded((Boolean) msg.obj);
                String encodedMetadata = playbackRequest.encodedMetadata;
                // Encoded metadata, when present, is decoded into watermark entries for the
                // metadata listener.
                if (encodedMetadata != null) {
                    try {
                        parseMetadata(encodedMetadata);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                }
                return true;
            }

            case MSG_LOADING:
                return true;

            case MSG_FATAL_ERROR:
                if (stopped) {
                    return true;
                }
                notifyError((ErrorEvent) msg.obj);
                return true;

            case MSG_TRACKS_CHANGED:
                try {
                    Pair<?, ?> pair = (Pair<?, ?>) msg.obj;
                    notifyTracksChanged((MediaTrack2[]) pair.first, (MediaTrack2[]) pair.second);
                } catch (ClassCastException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
                return true;

            case MSG_STATE_CHANGED: {
                boolean playWhenReady = msg.arg1 != 0;
                notifyPlayerState(playWhenReady, msg.arg2);
                return true;
            }

            case MSG_ENDED:
                if (stopped) {
                    return true;
                }
                notifyEnded();
                return true;

            case MSG_RATE_CHANGED:
                notifySpeed((Float) msg.obj);
                return true;

            case MSG_PLAYER_ERROR:
                // Player errors take one of two routes depending on loadReported, while the
                // stopped check is left to the message they are reposted as.
                Logger.error(TAG, "exo error");
                // before the load outcome is reported it counts as a load error
                (!loadReported ? handler.obtainMessage(MSG_START_ERROR, msg.obj)
                        : handler.obtainMessage(MSG_FATAL_ERROR, msg.obj)).sendToTarget();
                return true;

            case MSG_TIMELINE_CHANGED: {
                Pair<?, ?> pair = (Pair<?, ?>) msg.obj;
                notifyTimelineChanged((PlaybackTimeline) pair.first, (Integer) pair.second);
                return true;
            }

            default:
                return false;
        }
    }

    private void notifySpeed(float speed) {
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Starts a background search of the selected caption's file. With no caption selected the
     * listener gets CAPTION_NOT_SELECTED; with an index beyond captions it gets no callback.
     */
    @Override
    public void searchCaptions(String query, CaptionListener listener) {
       int index = findSelectedCaptionIndex();
        if (index < 0) {
            listener.onCaptionError(CaptionListener.CaptionError.CAPTION_NOT_SELECTED);
        } else {
            // Caption has valid selected index
            if (index < captions.size()) {
                // The index from findSelectedCaptionIndex is used directly as a position in
                // captions.
                Caption caption = captions.get(index);
                loadSubtitles(caption.getUrl(), query, listener);
            }
        }
    }


    @Override
    public boolean isAdaptive() {
        return isAdaptivePlayback();
    }

    /**
     * Preparing first lets an idle or failed player start again, which is how exceptionReceiver's
     * single retry works.
     */
    @Override
    public void play() {
        if (player != null) {
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Does nothing; loading goes through onLoadRequested.
     */
    @Override
    public void load(VdoInitParams media) {
        return;
    }

    @Override
    public long getCurrentPosition() {
        if (player != null)
            return player.getCurrentPosition();
        return 0;
    }

    @Override
    public Object getPlaybackProperty(String key) {
        return lookupStat(key);
    }

    /**
     * Returns the totals from stateReceiver as boxed longs, and null for any other key.
     */
    private Object lookupStat(String key) {
        switch (key) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
            default:
                return null;
        }
    }

    @Override
    public long getDuration() {
        if (player != null)
            return player.getDuration();
        return 0;
    }

    @Override
    public void addPlaybackEventListener(CalvaRixPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void setCueListener(WeakReference<TextOutput> weakReference) {
        cueListenerRef = weakReference;
    }

    /**
     * Reports the seek to analytics in seconds, then seeks the player. It also saves the position
     * on the worker thread when the request has a referrer. For example, a seek to 95500 ms is
     * reported as 95.
     */
    @Override
    public void seekTo(long position) {
        try {
            if (analytics != null) {
                EventReporter.reportSeek(analytics, true, (int) position / 1000);
            }
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        if (player != null) {
            player.seekTo(position);

            if (Logger.isNullOrEmpty(playbackRequest.initParams.referrer)) {
                return;
            }
            // The position is read on this thread right after the seek and handed to the worker,
            // which never touches the player itself.
            long guess = player.getCurrentPosition();
            //post the saving task in worker thread, to remove any overhead on main
            workerHandler.post(() -> savePosition(guess));
        }
    }

    @Override
    public long getBufferedPosition() {
        if (player != null)
            return player.getBufferedPosition();
        return 0;
    }

    /**
     * A speed of zero or less resets to the default parameters; otherwise the pitch stays at 1.
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            PlaybackParameters params = speed > 0 ? new PlaybackParameters(
                    speed, 1) : PlaybackParameters.DEFAULT;
            player.setPlaybackParameters(params);
        }
    }

    @Override
    public void setVideoSizeListener(WeakReference<CalvaRix.VideoSizeListener> weakReference) {
        videoSizeListenerRef = weakReference;
    }

    /**
     * Wraps the player's current timeline on each call.
     */
    @Override
    public PlaybackTimeline getTimeline() {
        return new PlaybackTimeline(player.getCurrentTimeline());
    }

    @Override
    public float getPlaybackSpeed() {
        if (player != null) {
            return player.getPlaybackParameters().speed;
        }
        return 1;
    }

    /**
     * Recomputed from the player on each call.
     */
    @Override
    public MediaTrack2[] getSelectedTracks() {
        return buildSelectableTracks();
    }

    /**
     * Reports caption visibility changes to analytics, then applies each track. An empty or null
     * array is ignored.
     */
    @Override
    public void selectTracks(MediaTrack2[] tracks) {
        if (tracks == null || tracks.length == 0) {
            // null selection is disallowed
            return;
        }
        // report caption event when captions are toggled and the current status is different
        for (MediaTrack2 track : tracks) {
            // Only the first subtitle track in the array counts toward the visibility event.
            if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE) {
                if (analytics != null) {
                    if (track == MediaTrack2.TURN_OFF_CAPTIONS) {
                        analytics.addEvent("captionVisibilityFalse", "");
                        captionVisibilityOn = false;
                    } else if (!captionVisibilityOn) {
                        analytics.addEvent("captionVisibilityTrue", "");
                        captionVisibilityOn = true;
                    }
                }
                break;
            }
        }

        // Tracks are applied in array order, and a later track of the same type replaces an
        // earlier one's override.
        for (MediaTrack2 track : tracks) {
            try {
                selectTrack(track);
            } catch (NullPointerException ex) {
                Logger.error(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    public MediaTrack2[] getAvailableTracks() {
        return getAllTracks();
    }

    /**
     * Implemented by subclasses to build the MediaItem for playbackRequest. It receives the
     * main-looper handler, the user agent and the current level; prepareMedia then adds metadata
     * and clipping.
     */
    protected abstract MediaItem buildMediaSource(
            Handler mainHandler,
            String appName,
            PlayerUtils.WidevineLevel level);

    /**
     * LicenseChecker callback. It posts fatal error 1202 and then posts stop. Both go to the same
     * handler in that order, so the error is delivered before stop sets stopped and would drop it.
     */
    @Override
    public void onAdbDetected() {

        ErrorInfo errorInfo = new ErrorInfo("adb", -1, null, null);
        ErrorEvent error = new ErrorEvent(1202, ErrorMessages.getErrorMessage(1202), errorInfo);
        handler.obtainMessage(MSG_FATAL_ERROR, error).sendToTarget();
        handler.post(this::stop);
    }


    /**
     * Starts a new request: it restores the receivers if a stop removed them, clears stopped,
     * stores the request and stops any previous checker.
     */
    @Override
    public void onLoadRequested(CalvaRix.PlaybackParams params) {
        if (stopped) {
            registerReceivers();
        }
        stopped = false;
        playbackRequest = params;
        if (licenseChecker != null) {
            licenseChecker.stop();
        }
        // Requests without allowDownload in a non-debuggable app get a fresh LicenseChecker. If
        // adb is already enabled the load is skipped and the error path runs, but the checker is
        // still started.
        if (!params.initParams.allowDownload && !Logger.isDebuggable(context)) {
            licenseChecker = new LicenseChecker(context);
            if (LicenseChecker.isAdbEnabled(context)) {
                onAdbDetected();
            } else {
                loadMedia(params);
            }
            licenseChecker.start(this);
        } else {
            loadMedia(params);
        }
    }

    /**
     * Checks if exception is caused by surface error
     *
     * @return true if caused by surface or false
     */
    boolean isSurfaceError(Throwable throwable) {
        Throwable t = throwable;
        // Walks the whole cause chain, so a surface failure wrapped in other exceptions is still
        // found.
        while (t != null) {
            if (t instanceof IllegalStateException || t instanceof IllegalArgumentException) {
                String msg = t.getMessage();
                if (msg != null && msg.contains("setSurface")) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    @Override
    public void setMetadataListener(WeakReference<CalvaRix.MetadataListener> weakReference) {
        metadataListenerRef = weakReference;
    }

    /**
     * Always true, regardless of media or state.
     */
    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public TrackKey getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Any player state other than buffering, ready or ended is reported as idle.
     */
    @Override
    public int getPlayerState() {
        if (player != null) {
            int state = player.getPlaybackState();
            if (state == Player.STATE_BUFFERING || state == Player.STATE_READY || state == Player.STATE_ENDED) {
                return state;
            }
            return Player.STATE_IDLE;
        }
        return Player.STATE_IDLE;
    }

    @Override
    public boolean getPlayWhenReady() {
        if (player != null) {
            return player.getPlayWhenReady();
        }
        // With no player, the answer comes from initParams.showControls, the same value
        // prepareMedia sets.
        return playbackRequest != null && playbackRequest.initParams.showControls;
    }

    @Override
    public void setAdListener(AdListener adListener) {
        return;
    }

    @Override
    public void clearVideoSurface() {
        player.clearVideoSurface();
    }

    @Override
    public void removePlaybackEventListener(CalvaRixPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public int getAudioSessionId() {
        return ((ExoPlayer) player).getAudioSessionId();
    }

    /**
     * Shares the action with broadcastAdaptive, so receivers have to check which extra an intent
     * carries.
     */
    private void broadcastBitrates(Set<Integer> supportedBitrates) {
        Intent i = new Intent("action_playback_data");
        i.putExtra("available_bitrate_set", (Serializable) supportedBitrates);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Sent after every track change with the current adaptive result.
     */
    private void broadcastAdaptive(boolean isAdaptive) {
        Intent i = new Intent("action_playback_data");
        i.putExtra("is_adaptive_playback", isAdaptive);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

    }


    /**
     * Skipped entirely when there is no analytics session.
     */
    private void writeTrackSupport(MediaTrack2[] supportedTracks, MediaTrack2[] unsupportedTracks) {
        try {
            if(analytics != null) {
                for (MediaTrack2 track : supportedTracks) {
                    writeTrackInfo(track, "yes");
                }
                for (MediaTrack2 track : unsupportedTracks) {
                    writeTrackInfo(track, "no");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Ends the current request: it pauses an ExoPlayer, stops the license checker, detaches the
     * player listener, unregisters both receivers and resets all per-request state.
     * onLoadRequested can start a new request afterwards.
     */
    @Override
    public void stop() {
        stopped = true;
        if (player != null && player instanceof ExoPlayer) {
            setPlayWhenReady(false);
        }

        if (licenseChecker != null) {
            licenseChecker.stop();
        }

        // Once the listener is removed, later player events no longer post messages.
        if (player != null) {
            player.removeListener(playerListener);
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(exceptionReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
        // Nulling the request makes the handlers and callbacks that check it skip their work.
        playbackRequest = null;

        resumeKey = null;
        mediaTitle = null;
        mediaDescription = null;
        durationMs = 0;
        mediaInfo = null;
        captions.clear();

        totalPlayed = 0L;
        totalCovered = 0L;
        // Resetting these lets the next load post its request-play message and report its outcome
        // again.
        startRequested = false;
        loadReported = false;
    }

    /**
     * Only sets the flag; MSG_START becomes a no-op and exceptionReceiver suppresses error 6121.
     */
    @Override
    public void release() {
        released = true;
    }

    /**
     * Decodes the Base64 string without line wrapping as UTF-8, turns it into watermark entries,
     * and posts them to the metadata listener on the main thread.
     */
    void parseMetadata(String encodedMetaDataStr) throws UnsupportedEncodingException, JSONException {
        // parse the decoded metadata
        String decodedMetaStr = new String(Base64.decode(encodedMetaDataStr, Base64.NO_WRAP), "UTF-8");
        Watermark[] metadataEntries = Logger.parseTextOverlays(decodedMetaStr);
        // No entries means no callback.
        if (metadataEntries.length == 0) {
            return;
        }
        // Posted rather than called directly, so the listener always runs on the main thread.
        handler.post(() -> notifyMetadata(metadataEntries));
    }

    /**
     * Drops every reference held to the UI and listeners and stops the worker thread. Fields are
     * nulled, so this must be the last call on the object.
     */
    @Override
    public void destroy() {
        context = null;
        listeners.clear();
        captions.clear();
        metadataListenerRef = null;
        surfaceView = null;
        videoSizeListenerRef = null;
        cueListenerRef = null;
        playerListener = null;
        // Removing all callbacks also ends the progressPoller chain and drops messages still
        // queued.
        handler.removeCallbacksAndMessages(null);
        progressPoller = null;
        handler = null;
        workerHandler.removeCallbacksAndMessages(null);
        // Pending position saves are removed just before quitSafely, so none of them run.
        workerThread.quitSafely();
        workerHandler = null;
    }

    /**
     * Called by prepareMedia for offline requests, before caption and track setup.
     */
    protected abstract void prepareOfflineSource();

    /**
     * Called by onLoadRequested once any license check has passed or been skipped.
     */
    protected abstract void loadMedia(CalvaRix.PlaybackParams params);

    /**
     * Converts a broadcast playback exception into the ErrorEvent whose errorCode decides
     * exceptionReceiver's outcome.
     */
    protected abstract ErrorEvent toPlaybackError(PlaybackException exception);

}
