/*
 * Bridges one native video player view into Flutter. Each instance owns a player view, a method
 * channel and an event channel, and both channel names end in the Flutter view id. The player is
 * created asynchronously, and every incoming call is refused until the initialization callback
 * stores the player and announces it to Dart. Dart commands arrive through onMethodCall and are
 * forwarded to the player. Player callbacks flow back out as method-channel invocations, as
 * event-sink maps tagged by a "name" key, or both. A load call's result is held in pendingResult
 * and answered later from onLoaded or onLoadError, and packUp stashes playback state that a later
 * restoring load consumes.
 */
package flutter.calvarix;

import android.content.Context;

import dash.Logger;
import android.util.Log;
import android.view.View;

import com.ralronia.aegis.player.PlayerProvider;
import com.ralronia.aegis.player.CalvaRixPlayer;
import com.ralronia.aegis.player.CalvaRixPlayerView;

import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.PlayerOption;
import app.playback.PlaybackRequest;
import app.playback.PlaybackTimeline;
import app.playback.VdoInitParams;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

/** class encapsulating vdo player usage */
class CalvaRixPlatformView implements PlatformView, MethodCallHandler, CalvaRixPlayer.PlaybackEventListener {

  private static final String TAG = "CalvaRixPlatformView";

  private final CalvaRixPlayerView playerView;

  private final MethodChannel methodChannel;
  private final EventChannel eventChannel;
  /**
   * Set only while Dart listens on the event channel. Every emitter checks it for null, so events
   * raised with no listener are dropped.
   */
  private EventSink eventSink;

  /**
   * Null until initialization succeeds; onMethodCall refuses every call while it is null.
   */
  private CalvaRixPlayer player;
  /**
   * Result of the latest load call that has not been answered yet; at most one is held at a time.
   */
  private MethodChannel.Result pendingResult;
  /**
   * State captured by packUp, then consumed and cleared by the next load that has restore set.
   */
  private PlaybackRequest savedState;
  /**
   * Last speed the player reported. It stays 0 until the first report, and onLoaded reads 0 as
   * nothing to reapply.
   */
  private float playbackSpeed;

  CalvaRixPlatformView(Context context, int id, BinaryMessenger messenger, Map params) {
    playerView = new CalvaRixPlayerView(context);

    // The channel names carry the view id, so each platform view gets its own pair of channels.
    methodChannel = new MethodChannel(messenger, "com.ralronia.flutter.vdoplayerview_" + id);
    methodChannel.setMethodCallHandler(this);

    eventChannel = new EventChannel(messenger, "com.ralronia.flutter.vdoplayerview.events_" + id);
    eventChannel.setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventSink events) {
            eventSink = events;
          }

          @Override
          public void onCancel(Object arguments) {
            eventSink = null;
          }
        });

    // Initialization completes later through this listener. The failure and deferred paths leave
    // player null, so method calls keep getting the notReady error.
    this.playerView.initialize(new PlayerProvider.InitializationListener() {
      @Override
      public void onInitializationSuccess(PlayerProvider playerViewLocal, CalvaRixPlayer initializedPlayer, boolean isRestored) {
        Log.i(TAG, "init success");
        // initialization successful
        // set event listener
        initializedPlayer.addPlaybackEventListener(CalvaRixPlatformView.this);
        // Dart learns of the player only after it is stored, so commands sent in reaction to
        // onPlatformPlayerCreated pass the null check.
        player = initializedPlayer;
        methodChannel.invokeMethod("onPlatformPlayerCreated", id);
      }

      @Override
      public void onInitializationFailure(PlayerProvider playerViewLocal, PlayerError error) {
        Log.e(TAG, "init failure");
        // initialization failure
      }

      @Override
      public void onInitializationDeferred() {
      }
    });
  }
  @Override
  public View getView() {
    return playerView;
  }

  @Override
  public void dispose() {
    // Releases the player and detaches both channel handlers, so no further calls or listen
    // requests reach this instance.
    playerView.releasePlayer();
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Calls arriving before initialization are answered with an error.
    if (player == null) {
      result.error("notReady", "the player is not created yet", null);
      return;
    }
    switch (call.method) {
      // load answers in one of two ways. A restoring load with no saved state succeeds at once
      // with ModelMapper.toMap(null); any other load parks the result until a load callback
      // arrives.
      case "load":
        {
          Map params = (Map) call.arguments;
          // restore is unboxed directly, so the arguments map must carry a Boolean under that key.
          boolean restore = (Boolean) params.get("restore");
          if (restore) {
            if (savedState == null) {
              result.success(ModelMapper.toMap(null));
              return;
            } else {
              // Saved state is used once. Clearing it makes a second restoring load take the
              // no-state branch.
              playerView.restorePlaybackState(savedState);
              savedState = null;
            }
          } else {
            Map embedInfo = (Map) params.get("embedInfo");
            // embedInfo has the nested shape that PlaybackParamsParser reads; build decides from
            // it which source to use.
            PlaybackParamsParser paramsParser = new PlaybackParamsParser(embedInfo);
            VdoInitParams vdoParams = paramsParser.build();
            Log.i("ReceivedParams", "[" + vdoParams.videoId + "]");

            player.load(vdoParams);
          }
          // The result stays pending until the load success or load error callback answers it. A
          // new load replaces any earlier pending result, which is answered with an error.
          if (pendingResult != null) {
            pendingResult.error("cancelled", "a newer load replaced this one", null);
          }
          pendingResult = result;
          break;
        }
      // packUp keeps the last playback state before releasing the player, so a later load with
      // restore set can resume from it. stop releases the player without keeping anything.
      case "packUp":
        {
          savedState = playerView.getLastPlaybackState();
          playerView.releasePlayer();
          result.success(null);
          break;
        }
      case "seek":
        {
          // StandardMessageCodec delivers a Dart int that fits in 32 bits as an Integer, which
          // this cast unboxes.
          int pos = (int) call.arguments;
          player.seekTo(pos);
          result.success(null);
          break;
        }
      case "stop":
        {
          playerView.releasePlayer();
          result.success(null);
          break;
        }
      case "setPlayWhenReady":
        {
          boolean playWhenReady = (boolean) call.arguments;
          player.setPlayWhenReady(playWhenReady);
          result.success(null);
          break;
        }
      case "setPlaybackSpeed":
        {
          // A Dart double arrives as a Double and is narrowed to float for the player.
          float speed = ((Double) call.arguments).floatValue();
          player.setPlaybackSpeed(speed);
          result.success(null);
          break;
        }
      case "getPlayWhenReady":
        {
          boolean playWhenReady = player.getPlayWhenReady();
          result.success(playWhenReady);
          break;
        }
      case "getPlaybackProperty":
        {
          String property = (String) call.arguments;
          Object propertyValue = player.getPlaybackProperty(property);
          result.success(propertyValue);
          break;
        }
      case "getPlaybackAndBufferedPositions":
        {
          Map<String, Long> playbackAndBufferedPositions = new HashMap<>();
          long playbackPosition = player.getCurrentPosition();
          long bufferedPosition = player.getBufferedPosition();
          // Negative positions are reported as 0. For example, a buffered position of -1 becomes
          // 0, while a position of 4200 passes unchanged.
          playbackAndBufferedPositions.put("position", playbackPosition < 0 ? 0 : playbackPosition);
          playbackAndBufferedPositions.put(
              "bufferedPosition", bufferedPosition < 0 ? 0 : bufferedPosition);
          result.success(playbackAndBufferedPositions);
          break;
        }
      case "getDuration":
        {
          long duration = player.getDuration();
          result.success(duration);
          break;
        }
      case "setAdaptive":
        {
          // Selecting the AUTO_TRACK sentinel hands the choice of track back to the player.
          player.selectTracks(new MediaTrack2[] {MediaTrack2.AUTO_TRACK});
          result.success(null);
          break;
        }
      // Both cases share one handler. The id is matched against every available track whatever its
      // type, and an unknown id still returns success.
      case "setVideoTrack":
      case "setAudioTrack":
        {
          int trackId = (int) call.arguments;
          selectTrackById(trackId);
          result.success(null);
          break;
        }
      case "setSubtitleLanguage":
        {
          String name = (String) call.arguments;
          // Dart receives true when a subtitle was selected or captions were turned off, and false
          // when no subtitle track has that name.
          boolean status = selectSubtitle(name);
          result.success(status);
          break;
        }
      default:
        result.notImplemented();
    }
  }

  /**
   * A null name turns captions off. Otherwise the first available subtitle track whose name equals
   * name is selected.
   */
  private boolean selectSubtitle(String name) {
    if (player == null) {
      return false;
    }
    if (name == null) {
      player.selectTracks(new MediaTrack2[] {MediaTrack2.TURN_OFF_CAPTIONS});
      return true;
    }
    for (MediaTrack2 track : player.getAvailableTracks()) {
      // Only subtitle tracks are compared, so an audio or video track with the same name is
      // skipped.
      if (track.type == MediaTrack2.TRACK_TYPE_SUBTITLE && name.equals(track.name)) {
        // select subtitle having name == name
        player.selectTracks(new MediaTrack2[] {track});
        return true;
      }
    }
    return false;
  }

  /**
   * Selects the first available track with this id; when nothing matches, the selection is left
   * unchanged.
   */
  private void selectTrackById(int id) {
    if (player == null) {
      return;
    }
    MediaTrack2 targetTrack = null;
    for (MediaTrack2 track : player.getAvailableTracks()) {
      if (track.id == id) {
        targetTrack = track;
        break;
      }
    }
    if (targetTrack != null) {
      player.selectTracks(new MediaTrack2[] {targetTrack});
    }
  }

  /* Player-listener implementation below */

  @Override
  public void onPlaybackSpeedChanged(float newSpeed) {
    // The speed is remembered so it can be reapplied after a later load; see onLoaded.
    playbackSpeed = newSpeed;
    if (eventSink != null) {
      Map<String, Object> args = new HashMap<>();
      args.put("name", "onPlaybackSpeedChanged");
      args.put("value", newSpeed);
      eventSink.success(args);
    }
  }

  @Override
  public void onLoaded(VdoInitParams params) {
    Log.i(TAG, "onLoaded");
    // Dart is told of the load on the method channel before the pending call is answered.
    methodChannel.invokeMethod("onLoaded", PlaybackParamsMapper.toMap(params));
    // Completes the pending load call. The stored speed, once one was reported, is applied first
    // if the new media started at a different one.
    if (pendingResult != null && player != null) {
      // For example, after a reported speed of 1.5, media that starts at 1.0 is set back to 1.5
      // before the result is sent. A stored 0 means no speed was ever reported, so nothing
      // changes.
      if (playbackSpeed > 0 && player.getPlaybackSpeed() != playbackSpeed) {
        player.setPlaybackSpeed(playbackSpeed);
      }
      // The load call's result is the media info, mapped by ModelMapper.
      pendingResult.success(ModelMapper.toMap(player.getMediaInfo()));
      pendingResult = null;
    }
    // Listeners get the track lists right after the load, in the same map shape that
    // onTracksChanged emits.
    if (eventSink != null && player != null) {
      MediaTrack2[] available = player.getAvailableTracks();
      MediaTrack2[] selected = player.getSelectedTracks();
      Map<String, Object> args = new HashMap<>();
      args.put("name", "onTracksChanged");
      args.put("available", ModelMapper.trackList(available));
      args.put("selected", ModelMapper.trackList(selected));
      eventSink.success(args);
    }
  }

  @Override
  public void onPlayerOptionReady(PlayerOption playerOption) {}

  @Override
  public void onError(VdoInitParams params, PlayerError error) {
    // Errors go out twice: once as an onError invocation carrying the request and a description,
    // and once as an error on the event stream. Unlike onLoadError, this leaves any pending load
    // result unanswered.
    Map<String, Object> args = new HashMap<>();
    args.put("embedInfo", PlaybackParamsMapper.toMap(params));
    args.put("errorDescription", ModelMapper.toErrorDescription(error));
    methodChannel.invokeMethod("onError", args);
    if (eventSink != null) {
      // Platform error codes are strings, so the numeric code is converted to a string.
      eventSink.error("" + error.code, error.errorMsg, null);
    }
  }

  @Override
  public void onLoadError(VdoInitParams params, PlayerError error) {
    Log.e(TAG, "onLoadError " + error);
    // A failed load answers the pending call with the player's code and message, then clears it so
    // a later onLoaded finds nothing to complete.
    if (pendingResult != null) {
      pendingResult.error("" + error.code, error.errorMsg, null);
      pendingResult = null;
    }
  }

  @Override
  public void onLoading(VdoInitParams request) {
    Log.i(TAG, "onLoading");
    methodChannel.invokeMethod("onLoading", PlaybackParamsMapper.toMap(request));
  }

  @Override
  public void onTimelineChanged(PlaybackTimeline state, int duration) {
    // no-op
  }

  @Override
  public void onTracksChanged(MediaTrack2[] available, MediaTrack2[] selected) {
    // Track changes go to both channels: a method invocation with the two lists, and an event map
    // tagged onTracksChanged.
    Map<String, Object> data = new HashMap<>();
    data.put("available", ModelMapper.trackList(available));
    data.put("selected", ModelMapper.trackList(selected));
    methodChannel.invokeMethod("onTracksChanged", data);
    if (eventSink != null) {
      Map<String, Object> args = new HashMap<>();
      args.put("name", "onTracksChanged");
      args.put("available", ModelMapper.trackList(available));
      args.put("selected", ModelMapper.trackList(selected));
      eventSink.success(args);
    }
  }

  @Override
  public void onMediaEnded(VdoInitParams request) {
    methodChannel.invokeMethod("onMediaEnded", PlaybackParamsMapper.toMap(request));
    if (eventSink != null) {
      Map<String, Object> args = new HashMap<>();
      args.put("name", "onMediaEnded");
      eventSink.success(args);
    }
  }

  @Override
  public void onProgress(long currentPosition) {
    // Progress and buffer updates go only to the method channel, never to the event stream.
    methodChannel.invokeMethod("onProgress", currentPosition);
  }

  @Override
  public void onBufferUpdate(long bufferedPosition) {
    methodChannel.invokeMethod("onBufferUpdate", bufferedPosition);
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    if (eventSink != null) {
      Map<String, Object> args = new HashMap<>();
      args.put("name", "onPlayerStateChanged");
      args.put("playWhenReady", playWhenReady);
      // The numeric playback state is sent as a readable name from Logger.getStateName.
      args.put("playbackState", Logger.getStateName(playbackState));
      eventSink.success(args);
    }
  }
}
