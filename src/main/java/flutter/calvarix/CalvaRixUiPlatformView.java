/*
 * Hosts a native player fragment inside a Flutter platform view and bridges it to Dart. The
 * constructor builds a LinearLayout that holds a FrameLayout whose id is 30 plus the view id, and
 * it adds the fragment into that frame once the frame is attached to a window. Dart calls arrive
 * on a method channel named per view and are routed to the player. Player callbacks go back either
 * as invocations on that channel or as maps with a "name" key on an event channel, also named per
 * view. Until onInitializationSuccess stores the player, every method call gets a notReady error;
 * when controls are hidden, a media session and audio focus follow the playback state.
 */
package flutter.calvarix;

import app.calvarix.ui.FullscreenListener;

import android.app.Activity;
import android.content.Context;

import dash.Logger;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.Player;

import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;

import com.ralronia.aegis.player.PlaybackSettings;
import com.ralronia.aegis.player.CalvaRixPlayer;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import androidx.core.util.Consumer;

class CalvaRixUiPlatformView implements PlatformView, MethodChannel.MethodCallHandler,
        com.ralronia.aegis.player.PlayerProvider.InitializationListener, CalvaRixPlayer.PlaybackEventListener, FullscreenListener {
    /**
     * Offset added to the Flutter view id to form the frame's view id, so view 2 gets container id
     * 32 and views with different ids get different frames in the activity.
     */
    private static final int BASE_VIEW_ID = 30;

    private final Context context;
    private final LinearLayout container;
    private final Activity activity;
    private final boolean showControls;
    /**
     * Held weakly and read through get() in dispose and onPlayerStateChanged, both only when
     * controls are hidden.
     */
    private final WeakReference<AudioManager> audioManagerRef;
    private final int viewId;
    /**
     * Width over height, handed to the fragment as a float in attachFragment; the default 16/9 is
     * about 1.78.
     */
    private final double aspectRatio;
    /**
     * Set by the event channel's onListen and cleared by onCancel; every event sender checks it
     * for null, so events raised while no Dart listener exists are dropped.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Kept in a field so that dispose removes the same instance attachFragment registered; a fresh
     * method reference would be a different object and would not match.
     */
    Consumer<PictureInPictureModeChangedInfo> pictureInPictureListener =
            this::onPictureInPictureChanged;
    final int containerId;
    /**
     * Set to null in dispose; the resize, fullscreen and back handlers check it before use.
     */
    PlayerFragment fragment;
    private MethodChannel channel;
    private final EventChannel eventChannel;
    private CalvaRixPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * Result of the latest non-restore load call, answered by onLoaded with the media info or by
     * onLoadError with the error, then cleared; a newer load fails it with "cancelled" before
     * taking its place.
     */
    private MethodChannel.Result pendingResult;
    /**
     * Resumes play on a full focus gain and pauses on permanent loss; other focus changes, such as
     * transient loss, leave playback as it is.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null)
                        player.setPlayWhenReady(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null)
                        player.setPlayWhenReady(false);
                    break;
            }
        }
    };

    /**
     * Reads showControls and aspectRatio from the creation params and falls back to false and 16/9
     * when params is null or lacks the key; a present value is cast directly, so aspectRatio must
     * arrive as a Double and showControls as a Boolean.
     */
    CalvaRixUiPlatformView(
            Context ctx,
            int viewId,
            BinaryMessenger messenger,
            Map params,
            Activity activity) {
        // store reference to this activity
        this.activity = activity;

        this.context = ctx;
        this.viewId = viewId;
        // whether the player UI shows its controls
        this.showControls = (params != null && params.containsKey("showControls"))
                ? (Boolean) params.get("showControls") : false;

        this.aspectRatio = (params != null && params.containsKey("aspectRatio"))
                ? (double) params.get("aspectRatio") : 16f / 9;

        container = new LinearLayout(context);
        container.setClickable(false);
        container.setGravity(Gravity.CENTER);
        // The fragment is only created here and is added later by attachFragment; arguments set in
        // a Bundle are kept by the fragment manager if the fragment is recreated.
        this.fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("showControls", showControls);
        fragment.setArguments(args);
        // keep the screen on while the player container is shown
        FrameLayout frameLayout = new FrameLayout(ctx);
        frameLayout.setKeepScreenOn(true);
        // View 0 gives id 30; replace in attachFragment looks the frame up by this id, so the id
        // must be set before the frame is attached.
        containerId = BASE_VIEW_ID + viewId;
        frameLayout.setId(containerId);
        container.addView(frameLayout);
        // attach the fragment once the container is attached to a window
        frameLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Fires on every attach, and each time replace puts the same fragment instance
                // back into the frame.
                attachFragment();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // do nothing
            }
        });

        // The view id in both channel names lets several player views run side by side with
        // separate Dart handlers.
        channel = new MethodChannel(messenger, "com.ralronia.flutter.calvarix_" + viewId);
        channel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "com.ralronia.flutter.calvarix.events_" + viewId);
        EventChannel.StreamHandler streamHandler = new EventChannel.StreamHandler() {
            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }

            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }
        };
        eventChannel.setStreamHandler(streamHandler);

        // for audio focus management
        AudioManager audioManagerImpl = (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        this.audioManagerRef = new WeakReference<>(audioManagerImpl);
    }

    /**
     * Scans linearly for the first available track whose id equals trackUid; an unknown id leaves
     * the selection unchanged, and the Dart call still reports success.
     */
    private void selectTrackById(int trackUid) {
        if (player == null) {
            return;
        }
        MediaTrack2[] availableTracks = player.getAvailableTracks();
        MediaTrack2 track = null;
        for (MediaTrack2 t: availableTracks) {
            if (t.id == trackUid) {
                track = t;
                break;
            }
        }
        if (track != null) {
            player.selectTracks(new MediaTrack2[]{track});
        }
    }

    /**
     * Copies the actions already on the session's playback state and replaces only state, position
     * and speed, so a state must already be set, as initMediaSession does.
     */
    private void updatePlaybackState(final int state, final long position, final float speed) {
        MediaControllerCompat controller = mediaSession.getController();
        long mediaSessionActions = controller.getPlaybackState().getActions();
        setPlaybackState(state, mediaSessionActions, position, speed);
    }

    /**
     * Builds a fresh state object each time, so only actions, state, position and speed are
     * carried.
     */
    private void setPlaybackState(final int state, long actions, final long position, final float speed) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, speed);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Initializes the media session.
     */
    private void initMediaSession() {
        // Makes the session's controller the activity's media controller and sets empty metadata.
        mediaSession = new MediaSessionCompat(activity, "CalvaRixUiPlatformView");
        mediaSession.setActive(true);
        MediaControllerCompat.setMediaController(activity, mediaSession.getController());
        MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                .build();
        mediaSession.setMetadata(metaData);
        // The callback captures the player as it is now; when this is called from
        // onInitializationSuccess the player is already set.
        mediaSession.setCallback(new MediaSessionCallback(this.player));
        // Counts as playing only when the player exists, is neither idle nor ended, and wants to
        // play; buffering with playWhenReady true therefore counts as playing.
        int playbackState = (this.player != null && this.player.getPlayerState() != Player.STATE_IDLE
                && this.player.getPlayerState() != Player.STATE_ENDED && this.player.getPlayWhenReady()) ?
                PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // Publishes the play, pause and play/pause actions that later updatePlaybackState calls
        // copy forward.
        if (player != null && !showControls) {
            // send initial state with the play/pause, play and pause actions
            setPlaybackState(playbackState, PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE, player.getCurrentPosition(), player.getPlaybackSpeed());
        }
    }

    /**
     * Forwards play and pause from the session to the player given at construction; skip requests
     * do nothing beyond the base class.
     */
    private static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final CalvaRixPlayer player;
        public MediaSessionCallback(CalvaRixPlayer player) {
            this.player = player;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlayWhenReady(false);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }
    }

    /**
     * commitNow adds the fragment synchronously, so the listeners and aspect ratio set next reach
     * a fragment that is already in the manager. A host that is not a FragmentActivity gets no
     * fragment, and Dart instead receives onPlatformException built from a PlayerError with code
     * -101.
     */
    private void attachFragment() {

        if(activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(containerId, fragment, "CalvaRixUIFragment")
                    .commitNow();
            // Tells Dart the view starts outside fullscreen; this is sent while the fragment field
            // is set.
            notifyFullscreenExit();
            fragment.setPlayerListener(this);
            fragment.setUiListener(this);
            fragment.setAspectRatio((float)this.aspectRatio);
            ((FragmentActivity) activity).addOnPictureInPictureModeChangedListener(this.pictureInPictureListener);


        } else {
            String requiredSubclassSimpleName = FlutterFragmentActivity.class.getSimpleName();
            String errorMessage = activity.getClass().getSimpleName() + " is not a subclass of " +
                    requiredSubclassSimpleName + ", try extending from " +
                    requiredSubclassSimpleName + " instead";
            Log.e("CalvaRixUiPlatformView", errorMessage);
            PlayerError playerError = new PlayerError(-101, errorMessage, -1);
            Map<String, Object> map = new HashMap<>();
            String errorDescription = ModelMapper.toErrorDescription(playerError);
            map.put("errorDescription", errorDescription);
            // The error goes out as a method call only, not as an event.
            channel.invokeMethod("onPlatformException", map);
        }

    }

    /**
     * Forwards only the boolean mode flag to Dart.
     */
    private void onPictureInPictureChanged(PictureInPictureModeChangedInfo info) {
        if (channel != null) {
            channel.invokeMethod("onPictureInPictureModeChanged", info.isInPictureInPictureMode());
        }
    }

    /**
     * Maps the Dart enum's string form to an integer mode: "ResizeMode.zoom" gives 4, and an
     * unknown string gives 0. A null string throws a NullPointerException in the switch.
     */
    private int parseResizeMode(String str) {
        // 0 keeps the default mode
        int resizeMode = 0;
        switch (str) {
            case "ResizeMode.fill":
                resizeMode = 3;
                break;
            case "ResizeMode.fixedWidth":
                resizeMode = 1;
                break;
            case "ResizeMode.fixedHeight":
                resizeMode = 2;
                break;
            case "ResizeMode.zoom":
                resizeMode = 4;
                break;
        }
        return resizeMode;
    }

    /**
     * Requests lasting focus on the music stream with audioFocusListener as the callback; returns
     * true only when the request is granted.
     */
    private boolean requestAudioFocus(AudioManager audioManager) {
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }

    /**
     * A null language selects the caption-off track and reports success. Otherwise the first
     * subtitle track whose name equals the language exactly, case included, is selected, and no
     * match returns false with the selection unchanged.
     */
    private boolean selectTrackByLanguage(String language) {
        if (player == null) {
            return false;
        }

        if (language == null) {
            player.selectTracks(new MediaTrack2[]{MediaTrack2.TURN_OFF_CAPTIONS});
            return true;
        }

        MediaTrack2[] available = player.getAvailableTracks();
        MediaTrack2 subtitleTrack = null;
        for (MediaTrack2 track: available) {
            if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE && language.equals(track.name)) {
                subtitleTrack = track;
                break;
            }
        }

        if (subtitleTrack == null) {
            return false;
        }
        player.selectTracks(new MediaTrack2[]{subtitleTrack});
        return true;
    }

    //
    // player listener methods
    //
    @Override
    public void onMediaEnded(VdoInitParams params) {
        Log.i("CalvaRixUiPlatformView", "onMediaEnded");

        // Reported twice: as a method call carrying the mapped params and, when a listener exists,
        // as an event holding only the name.
        channel.invokeMethod("onMediaEnded", PlaybackParamsMapper.toMap(params));

        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onMediaEnded");
            eventSink.success(map);
        }
    }

    @Override
    public void onProgress(long mills) {
        // Sent on every callback with no throttling here.
        channel.invokeMethod("onProgress", mills);
    }

    @Override
    public void onPlayerOptionReady(PlayerOption event) {

    }

    @Override
    public void onBufferUpdate(long mills) {
        channel.invokeMethod("onBufferUpdate", mills);
    }

    @Override
    public void dispose() {
        // handle view disposal events from flutter
        String playbackModeName = context.getSharedPreferences("com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE).getString("vdoPlaybackMode", null);
        if (fragment != null) {
            if (player != null && VdoFlutterPlugin.parsePlaybackMode(playbackModeName) == PlaybackSettings.PlaybackMode.DEFAULT) {
                player.stop(); // stop the player only in the default playback mode
            }
            if (this.activity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) this.activity).getSupportFragmentManager();
                // Skips the removal once the fragment manager's state is saved, because committing
                // then would throw.
                // A view disposed before its fragment was added has nothing to remove.
                Fragment added = fm.findFragmentById(containerId);
                if (!fm.isStateSaved() && added != null) {
                    fm.beginTransaction().remove(added).commit();
                }
            }
            // With fragment cleared, later resize and fullscreen calls do nothing but reply.
            fragment = null;
        }
        // Audio focus and the media session are used only when controls are hidden, so only that
        // mode releases them.
        if (audioManagerRef != null && !showControls) {
            AudioManager audioManagerImpl = audioManagerRef.get();
            audioManagerImpl.abandonAudioFocus(audioFocusListener);
        }
        if (mediaSession != null && !showControls) {
            mediaSession.release();
        }
        if (this.activity instanceof FragmentActivity) {
            ((FragmentActivity) this.activity).removeOnPictureInPictureModeChangedListener(this.pictureInPictureListener);

        }
        // Detaching both handlers stops further Dart calls and listen requests from reaching this
        // disposed view.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onTimelineChanged(PlaybackTimeline state, int error) {

    }

    @Override
    public void onInitializationDeferred() {

    }

    @Override
    public void onLoaded(VdoInitParams params) {
        Log.i("CalvaRixUiPlatformView", "onLoaded");

        // A pending load is answered with the media info before tracks are published, so Dart's
        // load future completes on the first onLoaded after the load call.
        channel.invokeMethod("onLoaded", PlaybackParamsMapper.toMap(params));

        if (pendingResult != null && this.player != null) {
            pendingResult.success(ModelMapper.toMap(this.player.getMediaInfo()));
            pendingResult = null;
        }

        // The event has the same shape as onTracksChanged, so Dart can handle both the same way.
        if (eventSink != null && player != null) {
            MediaTrack2[] available = player.getAvailableTracks();
            MediaTrack2[] selected = player.getSelectedTracks();

            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", ModelMapper.trackList(available));
            map.put("selected", ModelMapper.trackList(selected));
            eventSink.success(map);
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onLoading(VdoInitParams params) {
        Log.i("CalvaRixUiPlatformView", "onLoading");
        channel.invokeMethod("onLoading", PlaybackParamsMapper.toMap(params));

    }

    @Override
    public boolean onFullscreenAction(boolean enterFullscreen) {
        // Dart is told about the request, and the return value is false on every call.
        channel.invokeMethod("onFullscreenAction", enterFullscreen);

        return false;
    }

    @Override
    public void onLoadError(VdoInitParams params, PlayerError playerError) {
        Log.e("CalvaRixUiPlatformView", "onLoadError " + playerError);
        // a waiting Dart load call gets the error
        if (pendingResult != null) {
            // The numeric code is sent as a string; code 2 becomes "2".
            pendingResult.error("" + playerError.code, playerError.errorMsg, null);
            pendingResult = null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", PlaybackParamsMapper.toMap(params));
        String errorDescription = ModelMapper.toErrorDescription(playerError);
        map.put("errorDescription", errorDescription);
        channel.invokeMethod("onLoadError", map);

        // The event carries only the description, while the method call also carries the embed
        // info.
        if (eventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onError");
            eventMap.put("errorDescription", ModelMapper.toErrorDescription(playerError));
            eventSink.success(eventMap);
        }
    }

    /**
     * Called when the player is ready. Method calls arriving before this are answered with an
     * error, because onMethodCall returns early while player is null.
     */
    @Override
    public void onInitializationSuccess(com.ralronia.aegis.player.PlayerProvider calvaRix, CalvaRixPlayer player, boolean downloadedContent) {
        // The player and listener are in place before Dart hears onPlatformPlayerCreated, so a
        // load sent in reply passes the null check in onMethodCall.
        this.player = player;
        player.addPlaybackEventListener(this);

        channel.invokeMethod("onPlatformPlayerCreated", this.viewId);

        // The session is created only after player is set, because its callback captures the
        // player at creation.
        if (!showControls) {
            initMediaSession();
        }
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlaybackSpeedChanged");
            map.put("value", speed);

            eventSink.success(map);
        }
    }

    @Override
    public void onTracksChanged(MediaTrack2[] available, MediaTrack2[] selected) {
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", ModelMapper.trackList(available));
            map.put("selected", ModelMapper.trackList(selected));
            eventSink.success(map);
        }
    }

    @Override
    public void onError(VdoInitParams params, PlayerError playerError) {
        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", PlaybackParamsMapper.toMap(params));
        String errorDescription = ModelMapper.toErrorDescription(playerError);
        map.put("errorDescription", errorDescription);
        channel.invokeMethod("onError", map);

        if (eventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onError");
            eventMap.put("errorDescription", ModelMapper.toErrorDescription(playerError));
            eventSink.success(eventMap);
        }
    }

    @Override
    public void onInitializationFailure(com.ralronia.aegis.player.PlayerProvider calvaRix, PlayerError playerError) {

    }

    /**
     * Arguments are cast to the type each method expects, so a Dart value of the wrong type throws
     * a ClassCastException before it reaches the player.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // With no player yet, the call is answered with an error.
        if (player == null) {
            result.error("notReady", "the player is not created yet", null);
            return;
        }

        String method = call.method;
        switch (method) {
            case "setVideoTrack":
            case "setAudioTrack": {
                // Video and audio use the same id lookup across all available tracks.
                selectTrackById((int) call.arguments);
                result.success(null);
                break;
            }
            case "setAdaptive": {
                // AUTO_TRACK hands track choice back to the player; the reply is sent without
                // waiting.
                this.player.selectTracks(new MediaTrack2[]{MediaTrack2.AUTO_TRACK});
                result.success(null);
                break;
            }
            case "setSubtitleLanguage": {
                boolean success = selectTrackByLanguage((String) call.arguments);
                result.success(success);
                break;
            }
            case "setResizeMode": {
                // These calls and the fullscreen ones reply whether or not a fragment exists.
                if(fragment != null) {
                    String resizeMode = (String) call.arguments;
                    this.fragment.setResizeMode(parseResizeMode(resizeMode));
                }
                result.success(null);
                break;
            }
            case "seek": {
                // Must arrive as an int; a Dart integer too large for 32 bits is decoded as a Long
                // and fails this cast.
                int mills = (int) call.arguments;
                player.seekTo(mills);
                result.success(null);
                break;
            }
            case "getDuration": {
                Object duration = player.getDuration();
                result.success(duration);
                break;
            }
            case "getPlaybackAndBufferedPositions": {
                Map<String, Long> map = new HashMap<>();
                // currently playing position
                long position = player.getCurrentPosition();
                long bufferedPosition = player.getBufferedPosition();
                // Negative values are clamped to 0, so a position of -5 is sent as 0.
                map.put("position", position < 0 ? 0 : position);
                map.put("bufferedPosition", bufferedPosition < 0 ? 0 : bufferedPosition);
                result.success(map);
                break;
            }
            case "getPlaybackProperty": {
                String property = (String) call.arguments;
                Object val = this.player.getPlaybackProperty(property);
                result.success(val);
                break;
            }
            case "load": {
                Map data = (Map) call.arguments;
                // When restore is true, no new params are loaded: the fragment's player keeps its
                // media, and the call is answered at once with its state. Otherwise the result is
                // parked until the next onLoaded, and a load call already pending gets an error.
                boolean restoreState = (boolean) data.get("restore");
                if (restoreState) {
                    result.success(ModelMapper.toMap(player.getMediaInfo()));
                    break;
                }
                // first time loading a playback or change playback
                Map embedInfo = (Map) data.get("embedInfo");
                // Parsing and loading come before the old pending result is failed, so an
                // exception here leaves the earlier call still waiting.
                VdoInitParams vdoParams = new PlaybackParamsParser(embedInfo).build();
                player.load(vdoParams);
                if (pendingResult != null) {
                    pendingResult.error("cancelled", "a newer load replaced this one", null);
                }
                pendingResult = result;
                break;
            }
            case "setPlayWhenReady": {
                boolean playWhenReady = (boolean) call.arguments;
                this.player.setPlayWhenReady(playWhenReady);
                result.success(null);
                break;
            }
            case "getPlayWhenReady": {
                boolean playWhenReady = this.player.getPlayWhenReady();
                result.success(playWhenReady);
                break;
            }
            case "setPlaybackSpeed": {
                // Must arrive as a Dart double and is narrowed to float; 1.5 stays 1.5.
                double playbackSpeed = (double) call.arguments;
                this.player.setPlaybackSpeed((float)playbackSpeed);
                result.success(null);
                break;
            }
            case "exitFullScreen": {
                if(fragment != null) {
                    fragment.exitFullscreen();
                }
                result.success(null);
                break;
            }
            case "enterFullScreen": {
                if(fragment != null) {
                    fragment.enterFullscreen();
                }
                result.success(null);
                break;
            }
            case "onBackPressed": {
                if(fragment != null) {
                    fragment.exitFullscreenIfNeeded();
                }
                result.success(null);
                break;
            }
            // Both reply with success without touching the player or the fragment.
            case "stop": // same as pack-up
            case "packUp": {
                result.success(null);
                break;
            }
            default: {
                // Unknown method names tell Dart the call is not implemented.
                result.notImplemented();
                break;
            }
        }
    }

    /**
     * Emits the state name, then mirrors playing or paused into the media session and takes or
     * drops audio focus; the last two steps happen only when controls are hidden.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlayerStateChanged");
            map.put("playWhenReady", playWhenReady);
            map.put("playbackState", Logger.getStateName(playbackState));
            eventSink.success(map);
        }

        // Same rule as in initMediaSession: buffering with playWhenReady true counts as playing,
        // while idle or ended does not.
        boolean isPlaying = playbackState != Player.STATE_IDLE
                && playbackState != Player.STATE_ENDED && playWhenReady;
        // update playback state
        if (player != null && !showControls) {
            int stateCompat = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            this.updatePlaybackState(stateCompat,
                    player.getCurrentPosition(), player.getPlaybackSpeed());
        }

        // Focus is requested on every callback that finds playback playing and is abandoned only
        // on ended, so a pause keeps focus.
        if (!showControls) {
            if (isPlaying) {
                AudioManager audioManagerImpl = audioManagerRef.get();
                if (!this.requestAudioFocus(audioManagerImpl)) {
                    Log.i("CalvaRixUiPlatformView", "Audio focus not granted");
                }
            } else if (playbackState == Player.STATE_ENDED) {
                AudioManager audioManagerImpl = audioManagerRef.get();
                audioManagerImpl.abandonAudioFocus(audioFocusListener);
            }
        }
    }

    /**
     * Sends fullscreen false to Dart while a fragment is set.
     */
    void notifyFullscreenExit() {
        if (this.fragment != null) {
            channel.invokeMethod("onFullscreenAction", false);
        }
    }
}
