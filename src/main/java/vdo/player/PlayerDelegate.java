/*
 * Wraps a host Media3 Player in a lifecycle state machine (CREATED, UNPACKED, PACKED, RELEASED)
 * that holds at most one current Session. The constructor, prepare and load each build a Session
 * whose LoadSpecPreparer reports back through the SpecCallback methods. onPlaybackReady then
 * creates a concrete player chosen by stream type. Most CalvaRixPlayer methods forward to that
 * player when it exists and return fixed defaults otherwise. Playback listeners are kept here and
 * copied onto each new player. A "waiting for video" text may be shown after a delay and is
 * removed by load or seekTo.
 */
package vdo.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import fetch.ErrorMessages;

import com.ralronia.aegis.player.CalvaRixPlayer;
import com.ralronia.aegis.player.CalvaRixPlayerView;

import ads.AdListener;
import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.model.Poster;
import app.model.TrackKey;
import app.playback.VdoInitParams;
import app.playback.MediaItemInfo;
import app.playback.PlaybackRequest;
import app.playback.PlaybackTimeline;
import app.playback.session.AnalyticsSession;
import app.crash.StringIds;
import app.offline.db.DbAdapter;
import captions.CaptionListener;
import dash.Logger;
import fetch.MetaParser;
import vdo.player.util.PlayerUtils;
import app.tracking.ResourceHandle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import org.json.JSONException;

/**
 * Delegates to player, state handled here
 */
public class PlayerDelegate implements CalvaRixPlayer, LoadSpecPreparer.SpecCallback {

    /**
     * transition() enforces the moves between these states: CREATED may go anywhere, UNPACKED and
     * PACKED may go anywhere except CREATED, and RELEASED may only go to RELEASED.
     */
    private enum State {CREATED, UNPACKED, PACKED, RELEASED}

    private static final String TAG = "PDelegate";
    private final Context context;
    private final Player host;
    /**
     * Both handlers run on the main looper but are kept apart, so clearing one leaves the other's
     * posts in place. mainHandler carries listener notifications and is emptied on pack.
     * delayedHandler carries the waiting-text post and is emptied by load and seekTo.
     */
    private final Handler mainHandler;
    private final Handler delayedHandler;
    /**
     * A copy-on-write set lets listeners add or remove themselves while the notify loops iterate.
     * pack empties it.
     */
    private final CopyOnWriteArraySet<CalvaRixPlayer.PlaybackEventListener> listeners;
    private final ResourceHandle resourceHandle;
    /**
     * These three references are handed to each new player in createPlayer. eventListenerRef goes
     * to setVideoSizeListener, surfaceRef to setCueListener and overlayRef to setMetadataListener.
     */
    private final WeakReference surfaceRef;
    private final WeakReference eventListenerRef;
    private final WeakReference overlayRef;
    private CalvaRix.Callback callback;
    private String mediaId;
    private Session session;
    private VideoSurfaceLayout container;
    private State state = State.CREATED;
    private CalvaRixPlayerView.PrepareListener prepareListener;
    private boolean playWhenReady;
    private TextView waitingView;
    /**
     * Set by selectTracks, where "none" means captions were turned off, and reported through
     * getPlaybackState.
     */
    private String selectedSubtitle = null;
    /**
     * Receives the drm data in onPlaybackReady through setValue, which LiveData requires to run on
     * the main thread.
     */
    private MutableLiveData mediaInfo = new MutableLiveData();

    public PlayerDelegate(Context context, Player host, VideoSurfaceLayout container, WeakReference surfaceRef, WeakReference eventListenerRef, WeakReference overlayRef, CalvaRix.Callback callback) {
        this.context = context;
        this.host = host;
        this.surfaceRef = surfaceRef;
        this.eventListenerRef = eventListenerRef;
        this.overlayRef = overlayRef;
        this.callback = callback;
        resourceHandle = ResourceHandle.create(context);
        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        delayedHandler = new Handler(Looper.getMainLooper());
        try {
            // Moving from CREATED is always allowed. With a null request, handleStateChange only
            // stores the container, so no session exists until prepare or load.
            transition(State.UNPACKED, Pair.create(container, null));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // show the waiting text after a delay
        if (host.getPlaybackState() == Player.STATE_IDLE) {
            delayedHandler.postDelayed(() -> {
                showWaitingView(container);
            }, 5000);
        }
    }

    /**
     * Reports against the current session's media and does nothing when there is none, for example
     * after stop or pack. notifyItemError instead reports against the session it is given.
     */
    private void notifyError(PlayerError error) {
        if (listeners == null) {
            return;
        }
        if (session == null) {
            return;
        }
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            listener.onLoadError(session.media, error);
        }
    }

    /**
     * Nothing is sent when the loader reports isCached.
     */
    private void notifyLoaded(Session session) { //do not notify for cached
        if (listeners == null) {
            return;
        }
        if(session.loader.isCached){
            return;
        }
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            listener.onLoading(session.media);
        }
    }

    /**
     * Refreshes the shutter and, except for preroll items, runs the version check before anything
     * else. A RuntimeException there ends the load with error 1203. The RELEASED check comes after
     * that check, so a released delegate can still report the version error.
     */
    private void loadItem(Session session) {
        container.notifyShutter();
        try {
            if (!session.media.isPreroll) {
                Logger.checkMedia3Version();
            }
        } catch (RuntimeException e) {
            String errorString = e.getMessage();
            // When the exception has no message, the log gets a fixed text and the error takes the
            // message registered for 1203.
            Log.e("CalvaRix", errorString != null ? errorString : "ExoPlayer not found");
            if (errorString == null) {
                errorString = ErrorMessages.getErrorMessage(1203);
            }
            PlayerError e1 = new PlayerError(1203, errorString, -1);
            // The error is posted to mainHandler, so a pack that runs before it is handled drops
            // it.
            mainHandler.post(() -> {
                notifyItemError(session, e1);
            });
            return;
        }
        if (state == State.RELEASED) {
            Logger.error(TAG, "released, cannot load");
            return;
        }
        // The old session is closed, even for an equal item, so its loader and player are
        // released.
        if (this.session != null) {
            this.session.close();
        }
        this.session = session;
        startItem(session);
    }

    /**
     * Outside UNPACKED (reachable from prepare while PACKED), the session is already installed by
     * loadItem but is never prepared. The loaded notice is posted ahead of prepare, and a throw
     * from prepare is only logged, so listeners get no error for it.
     */
    private void startItem(Session session) {
        if (state != State.UNPACKED) {
            Logger.error(TAG, "abort handle");
            return;
        }
        mainHandler.post(() -> notifyLoaded(session));
        try {
            session.loader.prepare(context, session);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Called after the state field has been updated, so the switch acts on the state just entered.
     */
    private void handleStateChange(Pair<VideoSurfaceLayout, PlaybackRequest> args) {
        Session newSession;
        switch (state) {
            case UNPACKED:
                if (args == null) {
                    break;
                }
                container = args.first;
                // This local is the PlaybackRequest from the pair, not the lifecycle field. When
                // present, it starts a session that carries a saved request.
                PlaybackRequest state = args.second;
                if (state != null) {
                    newSession = new Session(mediaId, state.initParams, host, state, context, this);
                    loadItem(newSession);
                }
                break;
            case PACKED:
                // The surface is cleared only when the host offers the command, so hosts without
                // it are left as they are.
                if (host.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    host.clearVideoSurface();
                }
                container = null;
                // The waiting text went with the container.
                waitingView = null;
                // Drops queued notifications such as a pending onLoading or error post, so none
                // reach listeners after pack.
                mainHandler.removeCallbacksAndMessages(null); //reject all queued
                if (this.session != null) {
                    this.session.close();
                }
                this.session = null;
                break;
            // Closes the session but leaves the container, listeners and handlers as they are.
            case RELEASED:
                if (this.session != null) {
                    this.session.close();
                }
                this.session = null;
                break;
            default:
                break;
        }
    }

    private void registerListeners(com.ralronia.aegis.player.CalvaRixPlayer delegate) {
        if (listeners == null) {
            return;
        }
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            delegate.addPlaybackEventListener(listener);
        }
    }

    /**
     * Builds a centred white TextView in the container from the localized "VDO_WAITING_FOR_VIDEO"
     * string, with StringIds.waitingForVideo as its fallback. The view is kept in waitingView so
     * load and seekTo can remove it.
     */
    private void showWaitingView(VideoSurfaceLayout container) {
        waitingView = new TextView(container.getContext());
        String text = PlayerUtils.INSTANCE.getLocalizedString(container.getContext(), "VDO_WAITING_FOR_VIDEO", StringIds.waitingForVideo);
        waitingView.setText(text);
        waitingView.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(waitingView, textParams);
    }

    /**
     * Does nothing when the container is gone, for example after pack. The player class follows
     * the stream type: DASH gives DashPlayer, HLSE gives VdoHlsPlayer, H6 gives NonSecurePlayer,
     * and any other value, null included, gives VdoExternalPlayer. All of them receive
     * container.surf and the session's drm data.
     */
    private void createPlayer(Session newSession) {
        if (container == null) {
            return;
        }
        StreamType type = newSession.streamType;
        newSession.player = (StreamType.DASH == type) ? new DashPlayer(context, host, container.surf, newSession.drmData) : (StreamType.HLSE == type) ? new VdoHlsPlayer(context, host, container.surf, newSession.drmData) : (StreamType.H6 == type) ? new NonSecurePlayer(context, host, container.surf, newSession.drmData) : new VdoExternalPlayer(context, host, container.surf, newSession.drmData);
        newSession.player.setVideoSizeListener(eventListenerRef);
        newSession.player.setCueListener(surfaceRef);
        newSession.player.setMetadataListener(overlayRef);
        // Listeners added before the player existed are replayed onto it here. Later additions go
        // to it through addPlaybackEventListener.
        registerListeners(newSession.player);
        // Passes on the playback params stored by onPlaybackReady, and sets the ad listener to
        // null.
        newSession.player.onLoadRequested(newSession.listener);
        newSession.player.setAdListener(null);
    }

    private void notifyItemError(Session session, PlayerError error) {
        if (listeners == null) {
            return;
        }
        for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
            listener.onLoadError(session.media, error);
        }
    }

    /**
     * Throws IllegalStateException for a move that is not allowed, leaving state unchanged. Every
     * caller catches it and only logs it. For example, release() followed by the constructor-style
     * move to UNPACKED stays RELEASED. Moving to the same state is allowed and reruns
     * handleStateChange.
     */
    private void transition(State newState, Pair<VideoSurfaceLayout, PlaybackRequest> state) {
        String s = this.state + " -> " + newState;
        switch (this.state) {
            case CREATED:
                break;
            case UNPACKED:
            case PACKED:
                if (newState == State.CREATED) {
                    throw new IllegalStateException("Transition not allowed: " + s);
                }
                break;
            case RELEASED:
                if (newState != State.RELEASED) {
                    throw new IllegalStateException("Transition not allowed: " + s);
                }
                break;
        }
        this.state = newState;
        Logger.debug(TAG, "Transition " + s);
        handleStateChange(state);
    }

    /**
     * The stored mediaId and prepareListener are also used by sessions that load() creates later.
     * When the host has no current item, or no init params can be taken from it, nothing is
     * loaded.
     */
    public void prepare(String mediaId, CalvaRixPlayerView.PrepareListener prepareListener) {
        this.mediaId = mediaId;
        this.prepareListener = prepareListener;
        MediaItem item = host.getCurrentMediaItem();
        if (item != null) {
            Session newSession;
            VdoInitParams initParams = PlayerUtils.extractInitParams(item);
            if (initParams != null) {
                newSession = new Session(mediaId, initParams, host, null, context, this);
                loadItem(newSession);
            }
        }
    }

    /**
     * Without a player, the position is 0, the speed is 1.0 and playWhenReady is the stored flag,
     * all through the getters below.
     */
    public PlaybackRequest getPlaybackState() {
        resourceHandle.check();
        long position = 0;
        MediaTrack2[] mediaTracks = null;
        if (session != null && session.player != null) {
            position = session.player.getCurrentPosition();
            if (!session.player.isAdaptive()) {
                mediaTracks = session.player.getSelectedTracks();
            }
        }
        // Returns null when there is no session. Tracks are captured only when isAdaptive() on the player
        // is false, otherwise they stay null.
        return (session != null) ? new PlaybackRequest(session.media, position, selectedSubtitle, mediaTracks, getPlaybackSpeed(), getPlayWhenReady()) : null;
    }
    public boolean isPacked() {
        return state == State.PACKED;
    }
    public boolean isReleased() {
        return state == State.RELEASED;
    }
    @Override
    public boolean isPlaying() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.isPlaying();
        }
        return false;
    }
    /**
     * With a session but no player yet, this calls load with the same media. load's early return
     * needs a player, so it goes ahead and replaces the session with a fresh one. With no session
     * at all, nothing happens.
     */
    @Override
    public void play() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            session.player.play();
        } else if (session != null) {
            load(session.media);
        }
    }
    @Override
    public float getPlaybackSpeed() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getPlaybackSpeed();
        }
        return 1.0f;
    }

    @Override
    public MediaTrack2[] getSelectedTracks() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getSelectedTracks();
        }
        return new MediaTrack2[0];
    }

    @Override
    public void setAdListener(AdListener adListener) {
        resourceHandle.check();
    }

    @Override
    public void searchCaptions(String language, CaptionListener listener) {
        resourceHandle.check();
        if (session != null && session.player != null) {
            session.player.searchCaptions(language, listener);
        }
    }

    /**
     * A null listener is ignored. Because the collection is a set, adding the same listener twice
     * keeps one entry, but the call is still forwarded to the current player.
     */
    @Override
    public void addPlaybackEventListener(CalvaRixPlayer.PlaybackEventListener listener) {
        resourceHandle.check();
        if (listener != null && listeners != null) {
            listeners.add(listener);
            if (session != null && session.player != null) {
                session.player.addPlaybackEventListener(listener);
            }

        }
    }

    @Override
    public MediaTrack2[] getAvailableTracks() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getAvailableTracks();
        }
        return new MediaTrack2[0];
    }

    @Override
    public long getBufferedPosition() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getBufferedPosition();
        }
        return 0;
    }

    @Override
    public boolean isAdaptive() {
        resourceHandle.check();
        return session != null && session.player != null && session.player.isAdaptive();
    }

    /**
     * New sessions use the mediaId from the last prepare call. Clearing delayedHandler also
     * cancels a waiting text that has not yet been shown.
     */
    @Override
    public void load(VdoInitParams mediaItem) {
        // This early return comes before ensureOpen, so reloading the same item that has its
        // player is a no-op even on a closed resource handle.
        if (session != null && session.player != null && session.media.equals(mediaItem)) {
            return;
        }
        resourceHandle.check();
        delayedHandler.removeCallbacksAndMessages(null); //reject all queued
        // Clearing the listener means onPlaybackReady will not fire the prepare callback for items
        // requested through load.
        prepareListener = null;
        // After pack the container is null, and the load below is refused.
        if (container != null) {
            container.notifyFrameReady(mediaItem);
        }
        if(waitingView != null){
            waitingView.setVisibility(View.GONE);
            container.removeView(waitingView);
        }
        if (state == State.UNPACKED) {
            loadItem(new Session(mediaId, mediaItem, host, null, context, this));
        } else {
            // Only UNPACKED loads. The log text names the state that refused the request.
            Logger.error(TAG, (state == State.PACKED) ? "Cannot load, player not ready" : (state == State.RELEASED) ? "released, cannot load" : "Error loading");
        }
    }

    @Override
    public long getCurrentPosition() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getCurrentPosition();
        }
        return 0;
    }
    @Override
    public PlayerOption getPlayerOption() {
        resourceHandle.check();
        // A new default PlayerOption is returned whenever there is no session or no player.
        return session == null ? new PlayerOption() : (session.player == null) ? new PlayerOption() : session.player.getPlayerOption();
    }
    @Override
    public Object getPlaybackProperty(String key) {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getPlaybackProperty(key);
        }
        return null;
    }
    @Override
    public void removePlaybackEventListener(CalvaRixPlayer.PlaybackEventListener listener) {
        resourceHandle.check();
        if (listener != null && listeners != null) {
            listeners.remove(listener);
            if (session != null && session.player != null) {
                session.player.removePlaybackEventListener(listener);
            }
        }
    }
    @Override
    public boolean isSeekable() {
        resourceHandle.check();
        return session != null && session.player != null && session.player.isSeekable();
    }
    @Override
    public TrackKey getMediaInfo() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getMediaInfo();
        }
        return null;
    }

    /**
     * Only the first subtitle track in the array updates selectedSubtitle. It is compared by
     * identity, so passing TURN_OFF_CAPTIONS records "none" and any other subtitle track records
     * its name. The choice is kept even when there is no player to forward it to.
     */
    @Override
    public void selectTracks(MediaTrack2[] mediaTracks) {
        resourceHandle.check();
        for (MediaTrack2 track : mediaTracks) {
            if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE) {
                selectedSubtitle = (track == MediaTrack2.TURN_OFF_CAPTIONS) ? "none" : track.name;
                break;
            }
        }
        if (session != null && session.player != null) {
            session.player.selectTracks(mediaTracks);
        }
    }

    /**
     * Neither the state nor the source is checked. Without a session, the referrer is "" and the
     * extras are an empty map. A poster is built only when the session's thumbnail has a URI. Any
     * failure, a parse error included, is logged and no one is notified.
     */
    @Override
    public void onMetaLoaded(String metaData) {
        try {
            MetaParser utils = new MetaParser(metaData);
            HashMap extras = new HashMap<>();
            String referrer = "";
            if(session != null){
                extras = session.media.extras;
                referrer = session.media.referrer;
            }
            Poster poster = new Poster();
            MediaItemInfo itemInfo = session != null ? session.media.thumbnail : null;
            PlayerOption options;
            if(itemInfo == null || itemInfo.getUri() == null){
                options = utils.createPlayerConfigWithMeta(referrer, extras, null);
            } else{
                options = utils.buildPlayerConfig(referrer, extras, null, poster.copy(itemInfo.getUri().toString(), 0));
            }
            for (CalvaRixPlayer.PlaybackEventListener listener : listeners) {
                listener.onPlayerOptionReady(options);
            }
            callback.onOptionReady(options);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The identity check ignores results from a session that has since been replaced, and the
     * state check ignores results after pack or release. prepareListener fires only if the host is
     * READY or BUFFERING at this moment, and load() has set it to null.
     */
    @Override
    public void onPlaybackReady(Object source, CalvaRix.PlaybackParams playerExtras, StreamType type, AnalyticsSession drmData) {
        resourceHandle.check();
        Logger.debug(TAG, "prepared");
        if (state == State.UNPACKED && session != null && session == source) {
            session.listener = playerExtras;
            session.streamType = type;
            session.drmData = drmData;
            mediaInfo.setValue(drmData);
            createPlayer(session);
            if (host.getPlaybackState() == Player.STATE_READY || host.getPlaybackState() == Player.STATE_BUFFERING) {
                if (prepareListener != null) {
                    prepareListener.onPrepared();
                }
            }
        }
    }
    /**
     * Uses the same stale-session and state filter as onPlaybackReady. The notice is then posted
     * to the main thread.
     */
    @Override
    public void onError(Object source, PlayerError error) {
        resourceHandle.check();
        Logger.error(TAG, "not prepared " + error.toString());
        if (state == State.UNPACKED && session != null && session == source) {
            mainHandler.post(() -> {
                notifyError(error);
            });
        }
    }
    /**
     * Listeners are cleared before the transition, so a later session starts with none registered
     * until they are added again.
     */
    public void pack() {
        resourceHandle.check();
        listeners.clear();
        try {
            transition(State.PACKED, null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public long getDuration() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getDuration();
        }
        return 0;
    }
    @Override
    public int getPlayerState() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getPlayerState();
        }
        return 1;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        resourceHandle.check();
        // The flag is kept so getPlayWhenReady() can report it before a player exists. It is not
        // pushed onto a player created later.
        this.playWhenReady = playWhenReady;
        if (session != null && session.player != null) {
            session.player.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * The waiting text is cancelled or removed even when there is no player to seek.
     */
    @Override
    public void seekTo(long position) {
        resourceHandle.check();
        if (session != null && session.player != null) {
            session.player.seekTo(position);
        }
        delayedHandler.removeCallbacksAndMessages(null); //reject all queued
        if(waitingView != null){
            waitingView.setVisibility(View.GONE);
            container.removeView(waitingView);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        resourceHandle.check();
        if (session != null && session.player != null) {
            session.player.setPlaybackSpeed(speed);
        }
    }

    @Override
    public PlaybackTimeline getTimeline() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getTimeline();
        }
        return PlaybackTimeline.EMPTY;
    }

    @Override
    public boolean getPlayWhenReady() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getPlayWhenReady();
        }
        // With no player, the last value passed to setPlayWhenReady is returned.
        return playWhenReady;
    }
    @Override
    public int getAudioSessionId() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            return session.player.getAudioSessionId();
        }
        return 0;
    }
    @Override
    public void clearVideoSurface() {
        resourceHandle.check();
        if (session != null && session.player != null) {
            session.player.clearVideoSurface();
        }
    }

    /**
     * Allowed from every state, including a repeat release. The current session is closed, and any
     * later load is refused.
     */
    @Override
    public void release() {
        try {
            transition(State.RELEASED, null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The session is dropped without a state change, so load still works afterwards, but play()
     * does nothing until a new session exists.
     */
    @Override
    public void stop() {
        if (session != null) {
            session.close();
        }
        session = null;
    }

    /**
     * Holds one item's preparation and player. media, loader and state are fixed at creation.
     * listener, streamType and drmData are filled in by onPlaybackReady, and player by
     * createPlayer.
     */
    private static class Session {

        final VdoInitParams media;
        final LoadSpecPreparer loader;
        final PlaybackRequest state;
        CalvaRix.PlaybackParams listener;
        StreamType streamType;
        CalvaRix player;
        AnalyticsSession drmData;

        Session(String mediaId, VdoInitParams media, Player host, PlaybackRequest state, Context context, LoadSpecPreparer.SpecCallback handleListener) {
            this.media = media;
            this.state = state;
            // The result of Logger.isCurrentMedia for the host and this media is passed to the
            // loader as its drm argument.
            boolean drm = Logger.isCurrentMedia(host, media);
            loader = new LoadSpecPreparer(context, mediaId, media, state, drm, DbAdapter.getInstance(context), handleListener);
        }

        /**
         * The loader is always released. A player, if one was created, is stopped, released and
         * destroyed in that order.
         */
        void close() {
            loader.release();
            if (player != null) {
                player.stop();
                player.release();
                player.destroy();
            }
        }
    }
}
