/*
 * Drives playback on a Cast receiver through a RemoteMediaClient, behind the player interface it
 * implements. load fetches the video's meta over HTTP, picks a delivery (DASH with a license URL,
 * or HLSE), builds a MediaInfo with caption tracks and sends a load request; adoptRemoteItem
 * instead reuses the meta stored in the receiver's current item. SessionListener follows Cast
 * sessions to swap the client, and its status and progress callbacks drive updatePlayerState,
 * which tells listeners of loaded, ended, state and progress events. Errors become PlayerError
 * objects sent to each listener's onLoadError. Each load replaces the shared LoadState, and
 * replies for older loads are dropped by identity.
 */
package cast.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import app.model.Caption;
import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.model.TrackKey;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;

import dash.Logger;

import fetch.MetaParser;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import androidx.media3.common.Player;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import subtitle.HttpRequest;
import subtitle.MetaUtils;

import app.tracking.ResourceHandle;

import captions.CaptionListener;

import ads.AdListener;


public class CastCalvaRix implements com.ralronia.aegis.player.CalvaRixPlayer {
    private static final String TAG = "CastCalvaRix";
    /**
     * Raw set of PlaybackEventListener; copy-on-write iteration runs over a snapshot, so a
     * listener may add or remove listeners from inside a callback without breaking the dispatch
     * loops below.
     */
    private final CopyOnWriteArraySet listeners;
    private final CastContext castContext;
    /**
     * One object serves as session manager listener, media client callback and progress listener;
     * release unregisters it everywhere and then clears this field.
     */
    private SessionListener sessionCallback;
    private RemoteMediaClient mediaClient;
    /**
     * Holds a Player.STATE_* value from mapPlayerState, or STATE_ENDED when updatePlayerState
     * detects completion; each new reading is compared with it so listeners hear only of changes.
     */
    private int playerState;
    private final Handler handler;
    /**
     * The current load; a new object is made for each load or adoptRemoteItem, and its identity is
     * what metaCallback checks to drop replies meant for an earlier load.
     */
    private LoadState loadState;
    /**
     * Starts as an empty PlayerOption and is replaced after each meta load, by parsed options or
     * by a new empty one when track parsing failed.
     */
    private PlayerOption tracks = new PlayerOption();
    /**
     * Mirrors !mediaClient.isPaused() from the last updatePlayerState; getPlayWhenReady returns it
     * and listeners get it as the first argument of onPlayerStateChanged.
     */
    private boolean loading;
    /**
     * Receives the title of the item last sent to the receiver; currentItemMatch below receives a
     * Boolean from syncPlaybackInfo.
     */
    MutableLiveData metaData = new MutableLiveData();
    MutableLiveData currentItemMatch = new MutableLiveData();
    private final ResourceHandle guard;
    /**
     * Weak reference to the CastStateListener, so this player does not keep it alive; once it is
     * collected, session available and unavailable notices are skipped.
     */
    private WeakReference listenerRef;
    /**
     * At most one meta request is kept; fetchMeta cancels the previous one before starting
     * another, and release cancels it too.
     */
    private HttpRequest metaRequest;
    /**
     * The resId handed back is the LoadState given to fetch; comparing it by identity with
     * loadState drops replies from a load that has since been replaced. A success is also dropped
     * when the client went away meanwhile.
     */
    private HttpRequest.Callback metaCallback = new HttpRequest.Callback() {
        @Override
        public void onSuccess(Object resId, int statusCode, String response) {
            if (loadState == resId && mediaClient != null) {
                onMetaLoaded(response);
            }
        }

        @Override
        public void onFailure(Object resId, int statusCode, String reason, Throwable t) {
            if (loadState == resId) {
                // error in getting meta data
                Log.e(TAG, "not received " + (t != null ? t.toString() : ""));
                VdoInitParams initParams = ((LoadState) resId).request;
                final int errorCode;
                // Example: status 404 gives 5122 and 503 gives 5123; a status outside both ranges
                // with an IOException gives 5124, anything else 5120. The HTTP status is kept in
                // the PlayerError as well.
                if (statusCode >= 400 && statusCode < 500) { // 4xx client errors
                    errorCode = 5122;
                } else if (statusCode >= 500 && statusCode < 600) { // 5xx server errors
                    errorCode = 5123;
                } else if (t instanceof IOException) { // network error
                    errorCode = 5124;
                } else {
                    errorCode = 5120;
                }
                final PlayerError error = new PlayerError(errorCode, "error getting meta data", statusCode);
                // Listeners are called on the main looper through handler rather than on the
                // thread that delivered the failure.
                handler.post(() -> dispatchError(initParams, error));
            }
        }

        // Reports with the request of the load that failed, captured before posting, not whatever
        // loadState holds when the posted task runs.
        private void dispatchError(VdoInitParams initParams, PlayerError error) {
            for (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener : (CopyOnWriteArraySet<com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener>) listeners) {
                listener.onLoadError(initParams, error);
            }
        }
    };

    public CastCalvaRix(CastContext castContext) {
        this.castContext = castContext;
        this.sessionCallback = new SessionListener();
        this.listeners = new CopyOnWriteArraySet();
        // Main-looper handler; every error report in this class is posted through it, so listeners
        // receive onLoadError on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.guard = ResourceHandle.create(null);

        // Registering first and then reading the current session covers both a session already
        // running and one that starts later.
        SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(this.sessionCallback, CastSession.class);
        CastSession session = sessionManager.getCurrentCastSession();
        this.setRemoteClient(session != null ? session.getRemoteMediaClient() : null);
        // Starts idle, as mapPlayerState reports an unknown state, before reading the remote state.
        this.playerState = Player.STATE_IDLE;
        this.updatePlayerState();
    }

    /**
     * Used when the receiver is already playing this video: the meta stored with the remote item
     * is parsed again instead of fetched, and then the receiver's status is requested.
     */
    private void loadFromMeta(VdoInitParams initParams, String metaResponse) {
        // Replacing the load here means any meta reply still pending for an earlier load is
        // ignored by metaCallback.
        this.loadState = new LoadState(initParams);
        try {
            this.loadState.info = MetaUtils.parseVideoInfo(metaResponse, this.loadState.request);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A parse failure is reported with sub-code 3103, and the receiver is not asked for
            // status in that case.
            final PlayerError error = this.toError(e, 3103);
            this.handler.post(() -> this.notifyMetaFailure(error));
            return;
        }

        // The receiver answers through onStatusUpdated; updatePlayerState then fires onLoaded,
        // because metaLoaded is still false while the item is playing or paused.
        this.mediaClient.requestStatus();
    }

    /**
     * Maps the remote state onto this player's scale: playing and paused become ready, buffering
     * becomes buffering, and any other value becomes idle.
     */
    private static int mapPlayerState(RemoteMediaClient mediaClient) {
        int remoteState = mediaClient.getPlayerState();
        int state;
        switch (remoteState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
                state = Player.STATE_READY;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                state = Player.STATE_BUFFERING;
                break;
            default:
                state = Player.STATE_IDLE;
        }

        return state;
    }

    /**
     * Walks the techs in the order the meta lists them and returns the first usable one: "dash"
     * only when a Widevine license URL exists (a JSONException just skips it), "hlse" at once.
     * Example: ["dash", "hlse"] with no license URL gives "hlse"; a list with neither gives null.
     */
    private static String pickSupportedDelivery(String meta) {
        MetaParser parser = new MetaParser(meta);
        String[] techs = parser.getTechs();
        Log.d("CastCalvaRix", Arrays.toString(techs));
        for (String tech : techs) {
            if ("dash".equals(tech)) {
                try {
                    if (parser.getWidevineLicenseUrl() != null) {
                        return "dash";
                    }
                } catch (JSONException e) {
                }
            } else if ("hlse".equals(tech)) {
                return "hlse";
            }
        }

        return null;
    }

    /**
     * Like notifyTrackError, notifyUnsupportedFormat and notifyMetaFailure, it reports to each
     * listener with the current request and sends nothing when no load has started.
     */
    private void notifyError(PlayerError error) {
        if (this.loadState != null) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) iterator.next();
                listener.onLoadError(this.loadState.request, error);
            }
        }

    }

    /**
     * Encodes the video id into the meta URL path and starts the HTTP request with resId as its
     * tag; an id that cannot be encoded is reported as invalid init params instead, and no request
     * is made.
     */
    private void fetchMeta(LoadState resId) {
        String playerUrl;
        try {
            // Base64 with line breaks: they are taken out of the URL path.
            playerUrl = Logger.encodeVideoId(resId.request.videoId).replaceAll("\\s", "");
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            this.handler.post(() -> this.notifyParamsInvalid(resId));
            return;
        }

        // Cancelling the older request keeps at most one in flight; metaCallback's identity check
        // still covers a reply that was already delivered.
        if (this.metaRequest != null) {
            this.metaRequest.cancel();
        }

        this.metaRequest = new HttpRequest();
        this.metaRequest.fetch("https://dev.ralronia.com/api/meta/" + playerUrl, resId, this.metaCallback);
    }

    /**
     * Null when there is no client or the client has no media status yet; seekTo relies on this to
     * skip seeking before any status exists.
     */
    private MediaStatus getRemoteClient() {
        return this.mediaClient != null ? this.mediaClient.getMediaStatus() : null;
    }

    private void notifyTrackError(PlayerError error) {
        if (this.loadState != null) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) iterator.next();
                listener.onLoadError(this.loadState.request, error);
            }
        }

    }

    /**
     * Error 1220 is sent when pickSupportedDelivery found no usable tech in the meta.
     */
    private void notifyUnsupportedFormat() {
        if (this.loadState != null) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) iterator.next();
                listener.onLoadError(this.loadState.request, new PlayerError(1220, "no supported media delivery format available", -1));
            }
        }

    }

    /**
     * Returns (manifest URL, license URL). For "dash" the Widevine license URL from the meta gets
     * the license parameters built from params appended; "hlse" has no license, so the second
     * value is null. Any other delivery throws IllegalArgumentException, which onMetaLoaded
     * reports with sub-code 3105.
     */
    private static Pair buildStreamPair(String meta, String delivery, VdoInitParams params) throws UnsupportedEncodingException, JSONException {
        MetaParser metaParser = new MetaParser(meta);
        if ("dash".equals(delivery)) {
            String licenseUrl = metaParser.getWidevineLicenseUrl();
            licenseUrl = MetaUtils.appendLicenseParams(licenseUrl, MetaUtils.licenseParams(params));
            return Pair.create(metaParser.getManifestUrl(delivery), licenseUrl);
        } else if ("hlse".equals(delivery)) {
            return Pair.create(metaParser.getManifestUrl(delivery), null);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The video id, the raw meta and any license URL go into customData so a later session can see
     * what is playing and load it again without a fetch (see adoptRemoteItem and syncPlaybackInfo).
     */
    private static MediaInfo buildMediaInfo(String hlsUrl, String licenseUrl, String delivery, String title, String[] posterUrls, String videoId, String meta, ArrayList tracks) {
        // A JSONException while filling custom is ignored; the item is still built with whatever
        // keys were put before the failure.
        JSONObject custom = new JSONObject();
        try {
            custom.put("playbackInfo", videoId);
            custom.put("meta", meta);
            if (licenseUrl != null) {
                custom.put("licenseUrl", licenseUrl);
            }
        } catch (JSONException e) {
        }

        String mimeType;
        // The content type follows the chosen delivery; a delivery other than the two known ones
        // throws before anything is built.
        if ("dash".equals(delivery)) {
            mimeType = "application/dash+xml";
        } else {
            if (!"hlse".equals(delivery)) {
                throw new IllegalArgumentException();
            }

            mimeType = "application/x-mpegURL";
        }

        MediaMetadata metadata = new MediaMetadata(1);
        // Only the first poster URL is used; no image is attached when the array is null or empty.
        if (posterUrls != null && posterUrls.length > 0) {
            metadata.addImage(new WebImage(Uri.parse(posterUrls[0])));
        }

        metadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
        return (new MediaInfo.Builder(hlsUrl)).setStreamType(1).setContentType(mimeType).setMediaTracks(tracks).setMetadata(metadata).setCustomData(custom).build();
    }

    /**
     * A null or empty exception message is replaced by a fixed text, so listeners get a non-empty
     * message.
     */
    private static PlayerError toError(Exception e, int subCode) {
        String msg = e.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = "meta data in bad format";
        }

        return new PlayerError(subCode, msg, -1);
    }

    /**
     * Switching clients moves the status callback and the progress listener from the old client to
     * the new one; passing the same client again does nothing, which avoids a double registration.
     * A null client means no session.
     */
    private void setRemoteClient(RemoteMediaClient mediaClient) {
        if (this.mediaClient != mediaClient) {
            if (this.mediaClient != null) {
                this.mediaClient.unregisterCallback(this.sessionCallback);
                this.mediaClient.removeProgressListener(this.sessionCallback);
            }

            this.mediaClient = mediaClient;
            if (mediaClient != null) {
                mediaClient.registerCallback(this.sessionCallback);
                // Asks for progress updates every 1000 ms; these arrive in SessionListener.onProgressUpdated.
                mediaClient.addProgressListener(this.sessionCallback, 1000L);
                // Reads the new client's state at once instead of waiting for its first status
                // callback.
                this.updatePlayerState();
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    ((CastStateListener) this.listenerRef.get()).onSessionAvailable();
                }
            } else if (this.listenerRef != null && this.listenerRef.get() != null) {
                ((CastStateListener) this.listenerRef.get()).onSessionUnavailable();
            }

        }
    }

    /**
     * Turns a fetched meta document into a receiver load in stages; a failed stage posts its own
     * error (3104, 1220 or 3105) and stops, while a failure in track or caption parsing only swaps
     * in an empty PlayerOption and the load still goes ahead.
     */
    private void onMetaLoaded(String meta) {
        if (this.loadState == null) {
            return;
        }

        String delivery;
        try {
            delivery = pickSupportedDelivery(meta);
            this.loadState.info = MetaUtils.parseVideoInfo(meta, this.loadState.request);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            final PlayerError error = this.toError(e, 3104);
            this.handler.post(() -> this.notifyError(error));
            return;
        }

        if (delivery == null) {
            Log.e(TAG, "not supported");
            this.handler.post(() -> this.notifyUnsupportedFormat());
            return;
        }

        String hlsUrl;
        String licenseUrl;
        String title;
        String[] posterUrls;
        try {
            Pair createdUrls = buildStreamPair(meta, delivery, this.loadState.request);
            hlsUrl = (String) createdUrls.first;
            licenseUrl = (String) createdUrls.second;
            title = (new MetaParser(meta)).getTitle();
            posterUrls = (new MetaParser(meta)).getPosterUrls();
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            final PlayerError error = this.toError(e, 3105);
            this.handler.post(() -> this.notifyTrackError(error));
            return;
        }

        ArrayList mediaTracks = new ArrayList();
        // Single-element array for setActiveTrackIds; 0 marks no caption chosen yet, which works
        // because track ids start at 1. It becomes null when no caption is chosen, so no text
        // track is activated on the receiver.
        long[] trackIds = new long[1];

        try {
            MetaParser parser = new MetaParser(meta);
            // Player options come from the meta plus the request's referrer and extras; they are
            // stored only after caption parsing has also succeeded.
            PlayerOption tracks = parser.createPlayerConfig(this.loadState.request.referrer, this.loadState.request.extras);
            ArrayList captions = new ArrayList();
            parser.parseCaptions(captions);
            // playbackData is matched against caption languages; only when it is null does
            // Logger.selectCaptionTrack pick a fallback caption from the parsed list.
            String requestedTrackLang = this.loadState.request.playbackData;
            Caption fallbackSubtitle = null;
            if (requestedTrackLang == null) {
                fallbackSubtitle = (Caption) Logger.selectCaptionTrack(null, captions);
            }

            int trackId = 1;
            int fallbackTrackId = -1;

            for (Iterator selectedTrackId = captions.iterator(); selectedTrackId.hasNext(); ++trackId) {
                Caption caption = (Caption) selectedTrackId.next();
                // When several captions share the requested language the last one wins, since each
                // match overwrites trackIds[0].
                if (requestedTrackLang != null && requestedTrackLang.equals(caption.getLang())) {
                    trackIds[0] = (long) trackId;
                }

                if (caption.equals(fallbackSubtitle)) {
                    fallbackTrackId = trackId;
                }

                mediaTracks.add((new MediaTrack.Builder((long) trackId, 1)).setName(caption.getLabel()).setSubtype(2).setContentId(caption.getUrl()).setLanguage(caption.getLang()).build());
                ++trackId;
            }

            // Example: requested "fr" with only "en" and "de" listed leaves fallbackTrackId at -1,
            // so trackIds becomes null; with no request and the "en" caption as fallback, that
            // caption's id becomes active.
            if (trackIds[0] == 0L && fallbackTrackId != -1) {
                trackIds[0] = (long) fallbackTrackId;
            } else if (trackIds[0] == 0L) {
                trackIds = null;
            }

            this.tracks = tracks;
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            this.tracks = new PlayerOption();
        }

        this.metaData.setValue(title);
        MediaInfo mediaInfo = buildMediaInfo(hlsUrl, licenseUrl, delivery, title, posterUrls, this.loadState.request.videoId, meta, mediaTracks);
        MediaLoadRequestData loadRequest = (new MediaLoadRequestData.Builder())
                .setMediaInfo(mediaInfo)
                .setActiveTrackIds(trackIds)
                .setCurrentTime(this.loadState.request.startQuality)
                .setAutoplay(this.loadState.request.showControls)
                .build();
        // The outcome arrives later through onStatusUpdated, where updatePlayerState fires
        // onLoaded once the receiver plays or pauses the item.
        this.mediaClient.load(loadRequest);
    }

    private void notifyMetaFailure(PlayerError pe) {
        if (this.loadState != null) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener l = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) iterator.next();
                l.onLoadError(this.loadState.request, pe);
            }
        }

    }

    /**
     * Unlike the other notify methods it uses the LoadState passed in, so it reports even after
     * loadState has moved on; the error is 4101.
     */
    private void notifyParamsInvalid(LoadState info) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener l = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) iterator.next();
            l.onLoadError(info.request, new PlayerError(4101, "init params invalid", -1));
        }

    }

    /**
     * Compares the video id stored in the receiver item's customData with the current load's id
     * and publishes the result to currentItemMatch. With no load, no media session or no item,
     * nothing is published and the last value stays.
     */
    void syncPlaybackInfo() {
        if (this.mediaClient != null && this.mediaClient.hasMediaSession()) {
            MediaInfo mediaInfo = this.mediaClient.getMediaInfo();
            if (mediaInfo != null) {
                JSONObject custom = mediaInfo.getCustomData();
                String playbackInfo = custom != null ? custom.optString("playbackInfo") : null;
                if (this.loadState != null) {
                    this.currentItemMatch.setValue(this.loadState.request.videoId.equals(playbackInfo));
                }
            }
        }
    }

    @Override
    public PlaybackTimeline getTimeline() {
        return PlaybackTimeline.EMPTY;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Each public entry point below first calls guard.check() when a guard exists.
        if (guard != null) {
            guard.check();
        }

        // Without a client the call is ignored.
        if (this.mediaClient != null) {
            if (playWhenReady) {
                this.mediaClient.play();
            } else {
                this.mediaClient.pause();
            }
        }

    }

    @Override
    public long getDuration() {
        if (guard != null) {
            guard.check();
        }

        // Prefers the live stream duration; without a client it falls back to the last duration
        // cached from progress updates, and to 0 before any load.
        return this.mediaClient != null ? this.mediaClient.getStreamDuration() : (this.loadState != null ? this.loadState.duration : 0L);
    }

    public boolean needsTrackSelection() {
        return this.mediaClient != null && this.mediaClient.hasMediaSession() && (this.mediaClient.getMediaStatus().getPlaybackRate() != 1 || this.mediaClient.getMediaStatus().getStreamVolume() != 1);
    }

    /**
     * Returns true when the receiver already holds the same video id; the stored meta is then
     * reused through loadFromMeta and no load request is sent. Returns false without a client,
     * without a media session or for a different item, leaving the caller to call load.
     */
    public boolean adoptRemoteItem(VdoInitParams initParams) {
        if (guard != null) {
            guard.check();
        }

        if (this.mediaClient != null) {
            String meta = null;
            boolean currentItemMatch = false;
            if (this.mediaClient.hasMediaSession()) {
                MediaInfo mediaInfo = this.mediaClient.getMediaInfo();
                if (mediaInfo != null) {
                    JSONObject custom = mediaInfo.getCustomData();
                    String videoId = custom != null ? custom.optString("playbackInfo") : null;
                    meta = custom != null ? custom.optString("meta") : null;
                    currentItemMatch = initParams.videoId.equals(videoId);
                }
            }

            if (currentItemMatch) {
                this.loadFromMeta(initParams, meta);
                return true;
            }
        }

        return false;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener itself for as long as it
     * wants session notices.
     */
    public void setStateListener(CastStateListener listener) {
        if (guard != null) {
            guard.check();
        }
        listenerRef = new WeakReference(listener);
    }

    @Override
    public void clearVideoSurface() {
    }

    @Override
    public boolean getPlayWhenReady() {
        if (guard != null) {
            guard.check();
        }
        return this.loading;
    }

    /**
     * Runs on each receiver status update, from setRemoteClient and from the constructor, and does
     * nothing without a client. In order it fires onLoaded once per load, detects completion,
     * reports state changes and then refreshes currentItemMatch.
     */
    public void updatePlayerState() {
        if (this.mediaClient != null) {
            int remoteState = this.mediaClient.getPlayerState();
            // onLoaded fires the first time a load sees the receiver playing or paused; metaLoaded
            // then stays true so later updates do not repeat it.
            final boolean preparedCompleted = this.loadState != null && !this.loadState.metaLoaded && (remoteState == MediaStatus.PLAYER_STATE_PLAYING || remoteState == MediaStatus.PLAYER_STATE_PAUSED);
            if (preparedCompleted) {
                Iterator preparedIterator = this.listeners.iterator();

                while (preparedIterator.hasNext()) {
                    com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) preparedIterator.next();
                    listener.onLoaded(this.loadState.request);
                }

                this.loadState.metaLoaded = true;
            }

            int playerState = mapPlayerState(this.mediaClient);
            // A fall to idle straight from buffering or ready counts as completion (ended).
            // Because playerState is then stored as ended, the next idle reading is not seen as a
            // second completion.
            if (playerState == Player.STATE_IDLE && (this.playerState == Player.STATE_BUFFERING || this.playerState == Player.STATE_READY)) {
                playerState = Player.STATE_ENDED;
            }

            // onMediaEnded is sent only on the update where the fall to idle is detected, and only
            // while a load exists.
            boolean playbackCompleted = this.loadState != null && playerState == Player.STATE_ENDED;
            if (playbackCompleted) {
                Iterator completedIterator = this.listeners.iterator();

                while (completedIterator.hasNext()) {
                    com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) completedIterator.next();
                    listener.onMediaEnded(this.loadState.request);
                }
            }

            // A change in either value sends one onPlayerStateChanged. Example: READY and playing,
            // then the receiver pauses: state stays READY, loading turns false, and listeners are
            // called once.
            boolean loading = !this.mediaClient.isPaused();
            if (this.playerState != playerState || this.loading != loading) {
                this.playerState = playerState;
                this.loading = loading;
                Iterator stateIterator = this.listeners.iterator();

                while (stateIterator.hasNext()) {
                    com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener = (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener) stateIterator.next();
                    listener.onPlayerStateChanged(loading, playerState);
                }
            }

            this.syncPlaybackInfo();
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (guard != null) {
            guard.check();
        }
    }

    @Override
    public void stop() {
        if (guard != null) {
            guard.check();
        }

        this.playerState = 1;
        if (this.mediaClient != null) {
            this.mediaClient.stop();
        }

    }

    @Override
    public void release() {
        if (guard != null) {
            guard.check();
        }

        // A meta request still on its way is cancelled, so its reply loads nothing after release.
        if (this.metaRequest != null) {
            this.metaRequest.cancel();
        }
        // After this no session, status or progress callbacks reach this player; the mediaClient
        // field itself is left as it is.
        final SessionManager sessionManager = this.castContext.getSessionManager();
        sessionManager.removeSessionManagerListener(this.sessionCallback, CastSession.class);
        if (this.mediaClient != null) {
            this.mediaClient.unregisterCallback(this.sessionCallback);
            this.mediaClient.removeProgressListener(this.sessionCallback);
        }

        this.sessionCallback = null;
        listenerRef = null;
    }

    // <Audio Track implementation>

    @Override
    public Object getPlaybackProperty(String trackKey) {
        if (guard != null) {
            guard.check();
        }
        return null;
    }

    @Override
    public MediaTrack2[] getSelectedTracks() {
        if (guard != null) {
            guard.check();
        }
        return new MediaTrack2[0];
    }

    @Override
    public void addPlaybackEventListener(com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener) {
        if (guard != null) {
            guard.check();
        }
        // Set semantics: adding the same listener twice keeps one entry, so it is called once per
        // event.
        listeners.add(listener);
    }

    @Override
    public void seekTo(long position) {
        if (guard != null) {
            guard.check();
        }
        // Seeking happens only once the client has a media status; before that the call is
        // ignored.
        if (getRemoteClient() != null) {
            mediaClient.seek(new MediaSeekOptions.Builder().setPosition(position).build());
        }
    }

    @Override
    public float getPlaybackSpeed() {
        if (guard != null) {
            guard.check();
        }
        return 1f;
    }

    @Override
    public boolean isSeekable() {
        if (guard != null) {
            guard.check();
        }
        return false;
    }

    @Override
    public long getCurrentPosition() {
        if (guard != null) {
            guard.check();
        }
        // Same fallback as getDuration: the approximate live position, else the last progress
        // position, else 0.
        return mediaClient != null ? mediaClient.getApproximateStreamPosition() : (loadState != null ? loadState.position : 0L);
    }

    @Override
    public void load(VdoInitParams initParams) {
        if (guard != null) {
            guard.check();
        }
        // Each load replaces loadState before fetching, so a reply to the previous fetch is
        // ignored. Without a session only a warning is logged and listeners get no error.
        if (mediaClient != null) {
            loadState = new LoadState(initParams);
            fetchMeta(loadState);
        } else {
            Log.w(TAG, "Cannot load, cast session not available");
        }
    }

    @Override
    public void searchCaptions(String lang, CaptionListener callback) {
    }

    @Override
    public void setAdListener(AdListener adListener) {
    }

    @Override
    public void removePlaybackEventListener(com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener) {
        if (guard != null) {
            guard.check();
        }
        listeners.remove(listener);
    }

    @Override
    public TrackKey getMediaInfo() {
        if (guard != null) {
            guard.check();
        }
        // Returns the video info parsed from the meta; null before any load or while parsing has
        // not yet succeeded.
        return loadState != null ? loadState.info : null;
    }

    @Override
    public boolean isAdaptive() {
        if (guard != null) {
            guard.check();
        }
        return false;
    }

    @Override
    public PlayerOption getPlayerOption() {
        return tracks;
    }

    public boolean hasSession() {
        if (guard != null) {
            guard.check();
        }
        // True means a session is available now, not that anything is loaded.
        return mediaClient != null;
    }

    @Override
    public long getBufferedPosition() {
        if (guard != null) {
            guard.check();
        }
        // The buffered position is reported as the current position.
        return getCurrentPosition();
    }

    @Override
    public void selectTracks(MediaTrack2[] mediaTracks) {
        if (guard != null) {
            guard.check();
        }
    }

    @Override
    public void play() {
    }

    @Override
    public MediaTrack2[] getAvailableTracks() {
        if (guard != null) {
            guard.check();
        }
        return new MediaTrack2[0];
    }

    @Override
    public int getPlayerState() {
        if (guard != null) {
            guard.check();
        }
        return playerState;
    }

    /**
     * One record per load: the request it started from, the parsed video info, the last progress
     * values and whether onLoaded was sent.
     */
    private static final class LoadState {
        final VdoInitParams request;
        TrackKey info;
        /**
         * position and duration are filled by onProgressUpdated and read by getCurrentPosition and
         * getDuration when no client is present.
         */
        long position;
        long duration;
        /**
         * Set once updatePlayerState has sent onLoaded for this load, keeping that event to one
         * per load.
         */
        boolean metaLoaded;

        LoadState(VdoInitParams initParams) {
            this.request = initParams;
        }
    }

    public MutableLiveData getMetaData() {
        return metaData;
    }

    /**
     * The generic Session overloads cast to CastSession and forward to the typed methods. Start
     * and resume hand the session's client to setRemoteClient; end, stop and suspend pass null, so
     * a suspended session is handled like a stopped one until it resumes.
     */
    private final class SessionListener extends RemoteMediaClient.Callback implements SessionManagerListener, RemoteMediaClient.ProgressListener {
        public void onSessionStarted(CastSession session, String sessionId) {
            CastCalvaRix.this.setRemoteClient(session.getRemoteMediaClient());
        }

        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            CastCalvaRix.this.setRemoteClient(session.getRemoteMediaClient());
        }

        public void onSessionStarting(CastSession session, String sessionId) {
        }

        public void onSessionStartFailed(CastSession session, int error) {
            Log.e(TAG, "Session start failed. Error code " + error);
        }

        public void onSessionEnded(CastSession session, int error) {
            this.logSessionEnd(session);
            CastCalvaRix.this.setRemoteClient(null);
        }

        public void onSessionResuming(CastSession session) {
        }

        public void onSessionResumeFailed(CastSession session, int statusCode) {
            Log.e(TAG, "Session resume failed. Error code " + statusCode);
        }

        public void onSessionStopped(CastSession session, int error) {
            CastCalvaRix.this.setRemoteClient(null);
        }

        public void logSessionEnd(CastSession session) {
            Log.e(TAG, "Session Ended " + session.getSessionId());
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            onSessionStarted((CastSession) session, sessionId);
        }

        @Override
        public void onProgressUpdated(long position, long duration) {
            // Progress arriving with no load is dropped; otherwise the values are cached in
            // LoadState and each listener gets onProgress with the position.
            if (loadState != null) {
                loadState.position = position;
                loadState.duration = duration;
                for (com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener listener : (CopyOnWriteArraySet<com.ralronia.aegis.player.CalvaRixPlayer.PlaybackEventListener>) listeners) {
                    listener.onProgress(position);
                }
            }
        }

        @Override
        public void onSessionEnding(Session session) {
            logSessionEnd((CastSession) session);
        }

        @Override
        public void onSessionSuspended(Session session, int error) {
            onSessionStopped((CastSession) session, error);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            onSessionResumed((CastSession) session, wasSuspended);
        }

        @Override
        public void onSessionResumeFailed(Session session, int statusCode) {
            onSessionResumeFailed((CastSession) session, statusCode);
        }

        @Override
        public void onMetadataUpdated() {

        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onSessionEnded(Session session, int error) {
            onSessionEnded((CastSession) session, error);
        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            onSessionStarting((CastSession) session, sessionId);
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            onSessionStartFailed((CastSession) session, error);
        }

        @Override
        public void onSessionStarting(Session session) {
            onSessionResuming((CastSession) session);
        }

        @Override
        public void onAdBreakStatusUpdated() {

        }

        @Override
        public void onStatusUpdated() {
            // Each receiver status change goes through updatePlayerState, which is where loaded,
            // ended and state events come from.
            updatePlayerState();
        }
    }
}
