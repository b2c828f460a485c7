/*
 * Static helpers that turn player events into AnalyticsSession calls, usually as named events with
 * small JSON payloads built here. Every reporting method except reportLoaded does nothing when the
 * session is null. Errors are routed two ways: muted ones become muted events, and the rest set
 * the session's error info.
 */
package vdo.player;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.MediaTrack2;
import app.playback.session.AnalyticsSession;
import dash.Logger;
import vdo.player.util.PlayerUtils;
import androidx.media3.exoplayer.analytics.PlaybackStats;

abstract class EventReporter {

  /**
   * Example: {"userId":"u1","tags":["a","b"]} gives setUserIdAndTags("u1", ["a","b"]). A missing
   * userId gives null, and a missing or empty tags array gives a null array. A JSONException is
   * swallowed and setUserIdAndTags is skipped, but the raw tagData is still added as a "tags"
   * event in every case.
   */
  static void reportTags(AnalyticsSession playerSession, String tagData) {
    if (playerSession != null) {
      try {
        JSONObject jsonObject = new JSONObject(tagData);
        String userIdFetched;
        JSONArray tagsJSONArray;
        int tagSize;
        String[] tags = null;
        userIdFetched = jsonObject.has("userId") ? jsonObject.getString("userId") : null;
        tagsJSONArray = jsonObject.has("tags") ? jsonObject.getJSONArray("tags") : null;
        tagSize = tagsJSONArray != null ? tagsJSONArray.length() : 0;
        if (tagSize > 0)
          tags = new String[tagSize];
        if (tags != null) {
          for (int i = 0; i < tagSize; i++)
            tags[i] = tagsJSONArray.getString(i);
        }
        playerSession.setUserIdAndTags(userIdFetched, tags);
      } catch (JSONException e) {
      }
      playerSession.addEvent("tags", tagData);
    }
  }

  static void reportStatus(AnalyticsSession playerSession, String status) {
    if (playerSession != null) {
      playerSession.setTech(status);
    }
  }

  /**
   * Payload is {"target":position}; the flag chooses between the seekStart and seekComplete event
   * names.
   */
  static void reportSeek(AnalyticsSession playerSession, boolean seekStart, int position) throws JSONException {

    if(playerSession == null) {
      return;
    }
    JSONObject seek = new JSONObject();
    seek.put("target", position);
    String seekEventName = (seekStart) ? "seekStart" : "seekComplete";
    playerSession.addEvent(seekEventName, seek.toString());

  }

  /**
   * Uses reportEventName, so the buffer events carry a null payload.
   */
  static void reportBuffering(AnalyticsSession playerSession, boolean bufferStart) {
    if(playerSession == null) {
      return;
    }
    String eventName = (bufferStart) ? "bufferStart" : "bufferStop";
    reportEventName(playerSession, eventName );

  }

  static void reportEvents(AnalyticsSession playerSession, JSONArray events) {
    if (playerSession != null) {
      playerSession.setDecoderInfo(events);
    }
  }

  /**
   * Any exception, including a null metaData, is swallowed, so a failed report never reaches the
   * caller.
   */
  static void reportMetaFailure(AnalyticsSession playerSession, JSONObject metaData) {
    if (playerSession != null) {
      try {
        playerSession.addEvent("metaFailed", metaData.toString());
      } catch (Exception e) {
      }
    }
  }

  static void reportEventName(AnalyticsSession playerSession, String eventName) {
    if (playerSession != null) {
      playerSession.addEvent(eventName, null);
    }
  }

  /**
   * Payload keys are short: w for width, h for height, pr for the pixel width-to-height ratio.
   */
  static void reportVideoSize(AnalyticsSession playerSession, int width, int height, float pixelWidthHeightRatio) throws JSONException {
    if (playerSession != null) {
      JSONObject size = new JSONObject();
      size.put("w", width);
      size.put("h", height);
      size.put("pr", pixelWidthHeightRatio);
      playerSession.addEvent("vsize", size.toString());
    }
  }

  /**
   * tracks must be non-null; one JSON object per track is added in array order, and an empty array
   * still sends "trackChange" with [].
   */
  static void reportTrackChange(AnalyticsSession playerSession, MediaTrack2[] tracks) throws JSONException {
    if (playerSession != null) {
      JSONArray trackData = new JSONArray();
      for (MediaTrack2 track : tracks) {
        JSONObject trackDataObject = new JSONObject();
        trackDataObject.put("type", track.type);
        trackDataObject.put("codec", track.codec);
        trackDataObject.put("height", track.height);
        trackDataObject.put("width", track.width);
        trackDataObject.put("mimeType", track.mimeType);
        trackDataObject.put("bitrate", track.bitrate);
        trackData.put(trackDataObject);
      }
      playerSession.addEvent("trackChange", trackData.toString());
    }
  }

  /**
   * Same {"cdc":...} payload as reportCdc; only the event name differs (vcdc here, acdc there).
   */
  static void reportVideoCdc(AnalyticsSession playerSession, String vcdc) throws JSONException {
    if (playerSession != null) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("cdc", vcdc);
      playerSession.addEvent("vcdc", jsonObject.toString());
    }

  }

  static void reportCdc(AnalyticsSession playerSession, String cdc) throws JSONException {
    if (playerSession != null) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("cdc", cdc);
      playerSession.addEvent("acdc", jsonObject.toString());
    }
  }

  static void reportExtra(AnalyticsSession playerSession, JSONObject extra) {
    if (playerSession != null) {
      playerSession.setDrmInfo(extra);
    }
  }

  /**
   * Pure mapping: not ready gives -1, status 4 gives 3, any other status gives 1 when
   * playWhenReady is true and 2 otherwise.
   */
  static int getLoadStatus(boolean ready, int status, boolean playWhenReady) {
    if (!ready) {
      return -1;
    } else {
      if (status == 4)
        return 3;
      else
        return playWhenReady ? 1 : 2;
    }
  }

  /**
   * Has no null check, so the caller must pass a session.
   */
  static void reportLoaded(AnalyticsSession playerSession, boolean newSession) throws JSONException {
    JSONObject loadObject = new JSONObject();
    loadObject.put("newSession", newSession);
    playerSession.addEvent("loaded", loadObject.toString());
  }

  static void reportStreamInfo(AnalyticsSession playerSession, String trackType, String codec, int index, String[] props) {
    if (playerSession != null) {
      playerSession.setMediaInfo(trackType, codec, index, props);
    }
  }

  /**
   * Three rates are rounded to two decimals, while audioUnderrunRate is sent as is. Values equal
   * to -9223372036854775807 (Long.MIN_VALUE + 1, media3's C.TIME_UNSET) are left out, as is a mean
   * bandwidth of -1. Bandwidth is divided by 1000 with integer division, e.g. 2,500,499 becomes
   * 2500.
   */
  static void reportPlaybackStats(AnalyticsSession playerSession, PlaybackStats playbackStats) throws JSONException {
    if (playerSession != null) {
      JSONObject stats = new JSONObject();
      stats.put("droppedFramesRate", PlayerUtils.INSTANCE.roundToTwoDecimals(playbackStats.getDroppedFramesRate()));
      stats.put("audioUnderrunRate", playbackStats.getAudioUnderrunRate());
      stats.put("rebufferCount", playbackStats.totalRebufferCount);
      stats.put("rebufferRate", PlayerUtils.INSTANCE.roundToTwoDecimals(playbackStats.getRebufferRate()));
      stats.put("rebufferTimeRatio", PlayerUtils.INSTANCE.roundToTwoDecimals(playbackStats.getRebufferTimeRatio()));
      if (playbackStats.maxRebufferTimeMs != -9223372036854775807L) {
        stats.put("maxRebufferTime", playbackStats.maxRebufferTimeMs);
      }
      if (playbackStats.getMeanBandwidth() != -1) {
        stats.put("meanBandwidth", playbackStats.getMeanBandwidth() / 1000);
      }
      if (playbackStats.getMeanJoinTimeMs() != -9223372036854775807L) {
        stats.put("joinTime", playbackStats.getMeanJoinTimeMs());
      }
      if (playbackStats.getMeanSeekTimeMs() != -9223372036854775807L) {
        stats.put("meanSeekTime", playbackStats.getMeanSeekTimeMs());
      }
      playerSession.setPerfInfo(stats);
    }
  }

  /**
   * Summary object passed to setErrorInfo beside the detailed payload; the error code goes under
   * the key "vdo".
   */
  private static JSONObject buildErrorJson(@NonNull ErrorEvent playerError) throws JSONException  {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("hasError", true);
    jsonObject.put("message", playerError.message);
    jsonObject.put("vdo", playerError.errorCode);
    return jsonObject;
  }

  private static Integer errorCodeOf(ErrorEvent error) {
    return error.errorCode;
  }

  /**
   * errorInfo must be non-null. The response is cut by Logger.truncate with a limit of 1000 before
   * it is stored. Muted errors go to addMutedEvent under "mutedError"; all others set error info
   * labelled "error".
   */
  static void reportError(AnalyticsSession playerSession, String playerErrorCodeStr, String networkType, ErrorEvent playerError) throws JSONException {
    if (playerSession != null ) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("name", playerError.errorInfo.name);
      jsonObject.put("errorCode", playerError.errorCode);
      jsonObject.put("errorClass", playerErrorCodeStr);
      jsonObject.put("network", networkType);
      jsonObject.put("statusCode", playerError.errorInfo.statusCode);
      jsonObject.put("url", playerError.errorInfo.url);
      jsonObject.put("response", Logger.truncate(playerError.errorInfo.response, 1000));

      if(playerError.errorInfo.isMuted) {
        playerSession.addMutedEvent(errorCodeOf(playerError), "mutedError", jsonObject.toString());
      } else {
        playerSession.setErrorInfo(buildErrorJson(playerError), "error", jsonObject.toString());
      }
    }
  }

  /**
   * Same as reportError except that unmuted errors are labelled "loadError".
   */
  static void reportLoadError(AnalyticsSession playerSession, String playerErrorCodeStr, String networkType, ErrorEvent playerError) throws JSONException {
    if (playerSession != null ) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("name", playerError.errorInfo.name);
      jsonObject.put("errorCode", playerError.errorCode);
      jsonObject.put("errorClass", playerErrorCodeStr);
      jsonObject.put("network", networkType);
      jsonObject.put("statusCode", playerError.errorInfo.statusCode);
      jsonObject.put("url", playerError.errorInfo.url);
      jsonObject.put("response", Logger.truncate(playerError.errorInfo.response, 1000));

      if(playerError.errorInfo.isMuted) {
        playerSession.addMutedEvent(errorCodeOf(playerError), "mutedError", jsonObject.toString());
      } else {
        playerSession.setErrorInfo(buildErrorJson(playerError), "loadError", jsonObject.toString());
      }
    }
  }

  /**
   * Stored through a session setter, not added as an event.
   */
  static void reportElapsed(AnalyticsSession playerSession, long elapsed) {
    if (playerSession != null) {
      playerSession.setMetaLoadDuration(elapsed);
    }
  }

  static void reportLoadTime(AnalyticsSession playerSession, long loadTime) {
    if (playerSession != null) {
      playerSession.setLicenseLoadDuration(loadTime);
    }
  }

  static void reportMeta(AnalyticsSession playerSession, String enforcementData) {
    if (playerSession != null) {
      playerSession.addEvent("gotMeta", enforcementData);
    }
  }

  /**
   * Payload pairs both durations under the keys license and playback in one "licenseDuration"
   * event.
   */
  static void reportLicenseDuration(AnalyticsSession playerSession, long licenseDuration, long playbackStartDuration) throws JSONException  {
    if (playerSession != null) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("license", licenseDuration);
      jsonObject.put("playback", playbackStartDuration);
      playerSession.addEvent("licenseDuration", jsonObject.toString());
    }
  }

  /**
   * Failures are swallowed, so reporting a DRM state change never throws to the caller.
   */
  static void reportDrmSessionState(AnalyticsSession playerSession, String state) {
    if (playerSession != null) {
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("State", state);
        playerSession.addEvent("DrmSession", jsonObject.toString());
      } catch (Exception e) {
      }
    }
  }
}
