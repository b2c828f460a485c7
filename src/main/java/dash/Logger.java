/*
 * Collects static helpers for a Media3-based player that plays protected video. They encode video
 * IDs, parse overlay, caption and track data, and turn quality, network and player state into
 * labels. They also build the Base64 JSON body of a Widevine license request. Most methods are
 * independent and stateless. The shared pieces are the HEX_DIGITS table behind bytesToHex and
 * hexToBinaryString, the bit layout from packIndices that extractHighByte and getLowestFiveBits
 * reverse, and the SpecStore singleton that setCronetEnabled writes to. The log, logWarning and
 * logInfo methods used throughout discard their messages, while error and debug reach the Android
 * log.
 */
package dash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import androidx.media3.common.C;
import androidx.media3.common.MediaLibraryInfo;
import androidx.media3.common.Player;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import app.integrity.IntegrityTokenResult;
import app.model.Caption;
import app.model.MediaTrack2;
import app.playback.VdoInitParams;

import device.DeviceInfo;
import metadata.MediaInfo;

import vdo.player.LicenseFetcher;
import vdo.player.util.PlayerUtils;

import watermark.Watermark;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance.
 */
public abstract class Logger {

  /**
   * Lower-case digit table indexed by a nibble value from 0 to 15, so bytesToHex always produces
   * lower-case hex.
   */
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  /**
   * Maps codes 1, 2 and 3 to themselves and every other code, including 0 and negatives, to -1;
   * createTrackInfo passes its trackType through here.
   */
  public static int toTrackType(int vdoTrackType) {
    switch (vdoTrackType) {
      case 1:  return 1;
      case 2:  return 2;
      case 3:  return 3;
      default: return -1;
    }
  }

  /**
   * A null context gives null instead of throwing; otherwise the name comes from the application
   * context, so any Activity or Service context gives the same answer.
   */
  public static String getPackageName(Context context) {
    if (context == null) {
      return null;
    }
    return context.getApplicationContext().getPackageName();
  }

  /**
   * Reverses encodeVideoId: Base64-decodes the parameter, reads the bytes as UTF-8 JSON and
   * returns its videoId string. Null or empty input throws IllegalArgumentException, as does bad
   * Base64 from the decoder, and JSON without a videoId key throws JSONException.
   */
  public static String decodeVideoId(String videoParam) throws UnsupportedEncodingException, JSONException {
    if (videoParam == null || videoParam.isEmpty()) {
      throw new IllegalArgumentException();
    }

    JSONObject jsonObject = new JSONObject(new String(Base64.decode(videoParam, Base64.DEFAULT), "UTF-8"));
    return jsonObject.getString("videoId");
  }

  /**
   * Lists every decoder, never an encoder, whose name contains secure in any letter case, each as
   * an object with decoderName and a supportedTypes array of MIME types. A decoder whose JSON
   * entry fails to build is left out; no match gives an empty array.
   */
  public static JSONArray getSecureDecoders() {
    JSONArray decoders = new JSONArray();
    for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
      if (!codecInfo.isEncoder() && codecInfo.getName().toLowerCase().contains("secure")) {
        try {
          JSONObject decoder = new JSONObject();
          decoder.put("decoderName", codecInfo.getName());
          JSONArray types = new JSONArray();
          String[] supportedTypes = codecInfo.getSupportedTypes();
          for (String type : supportedTypes) {
            types.put(type);
          }
          decoder.put("supportedTypes", types);
          decoders.put(decoder);
        } catch (JSONException ignored) {}
      }
    }
    return decoders;
  }

  /**
   * Wraps the ID in a one-key JSON object and Base64-encodes it with DEFAULT flags, so the result
   * carries line breaks, including a trailing newline, which decodeVideoId accepts. The JSON text
   * becomes bytes in the platform default charset. Null or empty input throws
   * IllegalArgumentException.
   */
  public static String encodeVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
    if (videoId == null || videoId.isEmpty()) {
      throw new IllegalArgumentException();
    }

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("videoId", videoId);

    return new String(Base64.encode(jsonObject.toString().getBytes(), Base64.DEFAULT), "UTF-8");
  }

  /**
   * The URL must end with the :authToken placeholder or IllegalArgumentException is thrown;
   * replace then swaps every occurrence of the placeholder for the token, not only the trailing
   * one.
   */
  public static String replaceAuthToken(String posterUrl, String authToken) {
    if (posterUrl == null || authToken == null || !posterUrl.endsWith(":authToken")) {
      throw new IllegalArgumentException();
    }
    return posterUrl.replace(":authToken", authToken);
  }

  /**
   * Delegates to DrmInfo and passes its UnsupportedSchemeException on to the caller.
   */
  public static JSONObject getSecurityInfo() throws UnsupportedSchemeException {
    return DrmInfo.getSecurityInfo();
  }

  // checks the 7th and 8th digit of the binary security level
  public static String getSecurityLevel(String binarySecurityLevel) {
    final int startIndex = 6;
    // Integer.toBinaryString drops leading zeros, so which bits land at index 6 depends on where
    // the highest set bit lies. Example: bytes 0x0F 0xC0 give 4032, binary 111111000000; positions
    // 6 and 7 read 00, so the result is L1. A binary string shorter than eight characters also
    // gives L1, since startsWith is false.
    final String binary = hexToBinaryString(binarySecurityLevel);
    return binary.startsWith("11", startIndex) ? "L3" : "L1";
  }

  /**
   * Compares only the first two dot-separated numbers: 2.3.0 and 2.3.5 match, 2.4.0 and 2.3.0 do
   * not. Null on either side gives false; otherwise each string needs at least two dots and
   * numeric leading parts, or substring or parseInt throws.
   */
  private static boolean isSameMajorMinor(String v1, String v2) {
    if (v1 == null) {
      return false;
    }
    if (v2 == null) {
      return false;
    }
    int m1Underline1 = v1.indexOf(".");
    int v1M1 = Integer.parseInt(v1.substring(0, m1Underline1));
    int m1Underline2 = v1.indexOf(".", m1Underline1 + 1);
    int v1M2 = Integer.parseInt(v1.substring(m1Underline1 + 1, m1Underline2));

    int m2Underline1 = v2.indexOf(".");
    int v2M1 = Integer.parseInt(v2.substring(0, m2Underline1));
    int m2Underline2 = v2.indexOf(".", m2Underline1 + 1);
    int v2M2 = Integer.parseInt(v2.substring(m2Underline1 + 1, m2Underline2));

    return v1M1 == v2M1 && v1M2 == v2M2;
  }

  /**
   * The input is Base64 text: its bytes go through bytesToHex, that hex is parsed as a base-16 int
   * and printed in binary. A value over 31 bits makes parseInt throw NumberFormatException, and
   * empty input gives an empty hex string, which also throws.
   */
  public static String hexToBinaryString(String hex) {
    byte[] bytes = Base64.decode(hex.getBytes(), Base64.NO_WRAP);
    return Integer.toBinaryString(Integer.parseInt(bytesToHex(bytes), 16));
  }

  public static boolean isNullOrEmpty(String url) {
    return (url == null || url.isEmpty());
  }

  /**
   * Reads dash.enforceAL3 from the file metadata JSON; invalid JSON, a missing dash object or a
   * missing or unreadable flag all give false.
   */
  public static boolean isEnforceAl3(String filemeta) {
    try {
      JSONObject jsonObject = new JSONObject(filemeta).getJSONObject("dash");
      return jsonObject.getBoolean("enforceAL3");
    } catch (JSONException ignored) {}
    return false;
  }

  /**
   * split drops trailing empty strings, so a.b. counts as two parts and is not taken as a JWT,
   * while a..b counts as three and is.
   */
  public static boolean isJwtToken(String otp2) {
    if (otp2 == null) {
      return false;
    }
    // A JWT has three dot-separated parts: header, payload and signature.
    return otp2.split("\\.").length == 3;
  }

  /**
   * Parses a JSON array of overlay objects into Watermarks, keeping only entries whose type is
   * rtext. Null or empty input gives an empty array and invalid outer JSON throws. An entry with a
   * missing text or type, or a badly typed field, is logged and skipped while the rest go on.
   * Missing fields default to alpha 1, size 0, interval 20000, skip 0 and empty x and y.
   */
  public static Watermark[] parseTextOverlays(String overlays) throws JSONException {
    if (overlays == null || overlays.isEmpty()) {
      return new Watermark[0];
    }

    JSONArray jsonOverlays = new JSONArray(overlays);
    List<Watermark> result = new ArrayList<>();

    for (int i = 0; i < jsonOverlays.length(); i++) {
      try {
        JSONObject overlay = jsonOverlays.getJSONObject(i);
        if (overlay.getString("type").equals("rtext")) {
          String text = overlay.getString("text");

          // set default color to white in case there is any problem parsing the given color
          String colorString = overlay.has("color") ? overlay.getString("color") : "#FFFFFF";
          // Lets 0x-prefixed colors reach Color.parseColor: 0xFF0000 becomes #FF0000. Any text
          // parseColor still rejects falls back to white below.
          colorString = colorString.replace("0x", "#");
          int color;
          try {
            color = Color.parseColor(colorString);
          } catch (IllegalArgumentException ex) {
            // another fallback
            Logger.log("VdoUtils", Log.getStackTraceString(ex));
            color = Color.WHITE;
          }

          double alpha = overlay.has("alpha") ? overlay.getDouble("alpha") : 1;
          int size = overlay.has("size") ? overlay.getInt("size") : 0;
          int interval = overlay.has("interval") ? overlay.getInt("interval") : 20000;
          int skip = overlay.has("skip") ? overlay.getInt("skip") : 0;
          String x = overlay.has("x") ? overlay.getString("x") : "";
          String y = overlay.has("y") ? overlay.getString("y") : "";

          // The formatted line goes to logInfo, which drops it.
          Logger.logInfo("VdoUtils",
              String.format(Locale.US, "wm: %s, %d, %f, %d, %d, %d",
                  text, color, alpha, size, interval, skip));

          Watermark watermark = new Watermark(
              text, color, alpha, size, interval, skip, x, y);
          result.add(watermark);
        }
      } catch (JSONException error) {
        Logger.log("VdoUtils", Log.getStackTraceString(error));
      }
    }
    if (result.size() > 0) {
      return result.toArray(new Watermark[0]);
    }
    return new Watermark[0];
  }

  /**
   * Copies each element of a JSON array as a string; invalid JSON throws JSONException, and an
   * empty array gives an empty list.
   */
  public static ArrayList parseStringArray(String str) throws JSONException {
    ArrayList<String> strArray = new ArrayList<>();
    JSONArray jsonArray = new JSONArray(str);
    for (int i = 0; i < jsonArray.length(); i++) {
      String value = jsonArray.getString(i);
      strArray.add(value);
    }
    return strArray;
  }

  /**
   * Gets the running process's package name through the hidden ActivityThread.currentPackageName
   * method, loads that package's BuildConfig class and reads its static DEBUG flag. Any failure on
   * the way, such as a missing class or field or a blocked reflective call, gives false.
   */
  public static boolean isDebuggable() {
    try {
      Class<?> myClass = Class.forName(
          Class.forName("android.app.ActivityThread")
              .getMethod("currentPackageName")
              .invoke(null)
              + ".BuildConfig");
      Field debug = myClass.getField("DEBUG");
      debug.setAccessible(true);
      return debug.getBoolean(null);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Same check as above, but the package name comes from the given context; a null context or any
   * reflection failure gives false.
   */
  public static boolean isDebuggable(Context context) {
    if (context == null) {
      return false;
    }
    boolean isDebug = false;
    try {
      Class<?> myClass = Class.forName(context.getPackageName() + ".BuildConfig");
      Field field = myClass.getField("DEBUG");
      isDebug = field.getBoolean(null);
    } catch (Exception e) {
      // failed to detect debug mode
    }
    return isDebug;
  }

  /**
   * Returns the top-level message field of a JSON error body, or an empty string when the field is
   * absent; text that is not JSON gives the fixed Invalid video parameters text.
   */
  public static String getErrorMessage(String response) {
    try {
      return new JSONObject(response).optString("message");
    } catch (JSONException e) {
      Logger.log("VdoUtils", Log.getStackTraceString(e));
      return "Invalid video parameters";
    }
  }

  /**
   * Builds a URL with scheme, path, query and fragment from url but the host from indexUrl. The
   * ports of both inputs are dropped, since only getHost is taken. Either input failing to parse
   * throws MalformedURLException.
   */
  public static String mergeUrl(String url, String indexUrl) throws MalformedURLException {
    URL started = new URL(url);
    URL indexStarted = new URL(indexUrl);
    String host = indexStarted.getHost();
    String path = started.getPath();
    String protocol = started.getProtocol();
    String query = started.getQuery();
    String ref = started.getRef();
    return new URL(protocol + "://" + host + path
        + (query != null ? "?" + query : "")
        + (ref != null ? "#" + ref : "")
    ).toString();
  }

  /**
   * The one place that reads the calvarix.server setting (a system property such as
   * http://127.0.0.1:8080): when set, an https URL of the SDK's own servers is sent to that server
   * instead, path and query kept; when unset, the URL stands as given.
   */
  public static String toServerUrl(String url) {
    String server = System.getProperty("calvarix.server");
    if (server == null || server.isEmpty() || url == null || !url.startsWith("https://")) {
      return url;
    }
    // Finds the first slash after the scheme, where the path starts; with no slash after the host
    // the result is the server value alone, otherwise path, query and fragment are appended to it
    // as they stand.
    int path = url.indexOf('/', "https://".length());
    return server + (path < 0 ? "" : url.substring(path));
  }

  /**
   * Raw 16-byte MD5 digest; a platform without MD5 makes getInstance throw
   * NoSuchAlgorithmException to the caller.
   */
  public static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    messageDigest.update(bytes);
    return messageDigest.digest();
  }

  /**
   * True only when the player holds a media item in STATE_READY whose stored offline flag matches
   * the params, offline meaning no videoId, and whose stored init params equal the given ones. An
   * item without the extras extractMetadata needs never matches.
   */
  public static boolean isCurrentMedia(Player player, final VdoInitParams params) {
    MediaItem currentMedia = player.getCurrentMediaItem();
    if (currentMedia == null) {
      return false;
    }
    boolean isOffline = params.videoId == null;
    MediaInfo mediaData = Logger.extractMetadata(currentMedia);
    if (mediaData == null) {
      return false;
    }
    return player.getPlaybackState() == Player.STATE_READY
        && mediaData.isOffline() == isOffline
        && mediaData.getInitParams().equals(params);
  }

  /**
   * Opens a Widevine MediaDrm, asks DrmInfo for its level and counts L1 or L3, in any letter case,
   * as supported. The finally block releases the MediaDrm even when reading the level fails; any
   * exception, including an unsupported scheme on creation, leaves the result false.
   */
  public static boolean isSecureDrmSupported() {
    boolean supported = false;
    try {
      MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
      try {
        String securityLevel = DrmInfo.getSecurityLevel(mediaDrm);
        supported = "L1".equalsIgnoreCase(securityLevel) || "L3".equalsIgnoreCase(securityLevel);
      } finally {
        mediaDrm.release();
      }
    } catch (Exception ignored) {}
    return supported;
  }

  /**
   * Rebuilds a MediaInfo from the item's metadata extras, which must hold both mediaId and
   * metaData strings; otherwise, or with no extras or a null item, the result is null. A missing
   * isOffline key reads as false.
   */
  public static MediaInfo extractMetadata(MediaItem mediaItem) {
    if (mediaItem == null) {
      return null;
    }
    String mediaId;
    String data;
    if (mediaItem.mediaMetadata.extras != null) {
      boolean isOffline = mediaItem.mediaMetadata.extras.getBoolean("isOffline");
      mediaId = mediaItem.mediaMetadata.extras.getString("mediaId");
      data = mediaItem.mediaMetadata.extras.getString("metaData");
      VdoInitParams params = PlayerUtils.extractInitParams(mediaItem);
      if (mediaId != null && data != null) {
        return new MediaInfo(isOffline, data, mediaId, params);
      }
    }
    return null;
  }

  /**
   * STATE_READY is the state that isCurrentMedia requires.
   */
  public static String getStateName(int state) {
    switch (state) {
      case Player.STATE_BUFFERING:
        return "STATE_BUFFERING";
      case Player.STATE_ENDED:
        return "STATE_ENDED";
      case Player.STATE_IDLE:
        return "STATE_IDLE";
      case Player.STATE_READY:
        return "STATE_READY";
      default:
        return "STATE_UNKNOWN";
    }
  }

  public static boolean isEqual(Object obj1, Object obj2) {
    return Objects.equals(obj1, obj2);
  }

  /**
   * Exact, case-sensitive match on each caption's language; an empty list gives false, and each
   * caption's language must be non-null for equals to be called on it.
   */
  public static boolean containsLanguage(String lang, List<Caption> captions) {
    for (Caption caption : captions) {
      if (caption.getLang().equals(lang)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Picks the first caption marked default; failing that, and only with a context, the first
   * caption whose language equals the captioning locale's language code, such as en. Returns null
   * when neither step matches; an empty list always gives null.
   */
  public static Caption selectCaptionTrack(Context context, List<Caption> captionList) {
    Caption selectedCaption = null;

    // find default caption from the list of captions
    for (Caption cap : captionList) {
      if (cap.isDefault()) {
        selectedCaption = cap;
        break;
      }
    }

    // find caption in user's preferred language
    if (context != null && null == selectedCaption) {
      CaptioningManager captioningMgr =
          (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
      Locale preferredLocale = captioningMgr.getLocale();
      if (preferredLocale != null) {
        String language = preferredLocale.getLanguage();
        for (Caption caption : captionList) {
          if (caption.getLang().equals(language)) {
            selectedCaption = caption;
            break;
          }
        }
      }
    }

    return selectedCaption;
  }

  /**
   * Writes two lower-case hex digits per byte, high nibble first; masking with 0xFF keeps negative
   * bytes from sign-extending. Example: bytes 0x0A and 0xFF give 0aff; an empty array gives an
   * empty string.
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_DIGITS[v >>> 4];
      hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Reverses packIndices for the renderer index by shifting out the low five bits and keeping
   * eight. Example: packIndices(3, 2) is 98, and 98 >> 5 is 3.
   */
  public static int extractHighByte(int word) {
    return (word >> 5) & 0xFF;
  }

  /**
   * Reverses packIndices for the group index: 98 & 0x1F is 2.
   */
  public static int getLowestFiveBits(int word) {
    return word & 0x1F;
  }

  /**
   * Lower-case hex MD5 of the text's bytes in the platform default charset; a byte such as 0x05
   * prints as 5 and is padded to 05, so every byte takes two characters. If MD5 is missing, the
   * text comes back unchanged.
   */
  public static String md5Hex(String text) {
    try {
      MessageDigest algorithm = MessageDigest.getInstance("MD5");
      byte[] digestBytes = algorithm.digest(text.getBytes());
      StringBuilder sb = new StringBuilder();
      for (byte b : digestBytes) {
        // Turn each byte into a hexadecimal character
        String hex = Integer.toHexString(0xFF & b);
        if (hex.length() == 1) {
          sb.append('0');
        }
        sb.append(hex);
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      return text;
    }
  }

  /**
   * Null gives the NULLSTRING marker and a zero or negative length gives INVALIDINDEX instead of
   * throwing; otherwise at most maxLength characters are kept. Example: abcdef with 4 gives abcd,
   * and a length past the end returns the whole text.
   */
  public static String truncate(String text, int maxLength) {
    if (text == null) {
      return "NULLSTRING";
    }
    if (maxLength <= 0) {
      return "INVALIDINDEX";
    }
    return text.substring(0, Math.min(text.length(), maxLength));
  }

  /**
   * Durations under five minutes give false. Otherwise the threshold is 5% of the duration, capped
   * at 120000 ms. The result is true only when the position is at least the threshold from the
   * start and at least the threshold from the end. Example: duration 600000 gives threshold 30000;
   * position 100000 leaves 500000, so true; position 580000 leaves 20000, so false.
   */
  public static boolean isPlaybackNearEnd(long position, long duration) {
    final long LIMIT_SEC = 5 * 60; // 5 mins
    if (duration < LIMIT_SEC * 1000) {
      return false;
    }
    // 5% of the duration, at most two minutes
    final double PERCENTAGE_LIMIT = 0.05;
    long thresholdMs = Math.min((long) (duration * PERCENTAGE_LIMIT), 120000L);
    if (position < thresholdMs) {
      return false;
    }
    long distanceToEnd = duration - position;
    return distanceToEnd >= thresholdMs;
  }

  /**
   * Example: bitrates 500, 1000 and 2000 with a current format bitrate of 1000 give Middle, 500
   * gives Lowest and 2000 Highest. A single known bitrate gives Auto, as does a true first
   * argument; a null format or set gives an empty string.
   */
  public static String getQualityLabel(boolean isManualQualityOn, Set videoTrackBitRates, Format videoTrackFormat) {
    if (isManualQualityOn) {
      return "Auto";
    }
    if (videoTrackFormat == null || videoTrackBitRates == null) {
      return "";
    }
    int currentBitRate = videoTrackFormat.bitrate;
    if (videoTrackBitRates.size() == 1 ) {
      return "Auto";
    }
    // Set elements must be Integers, since they are compared and cast to int against
    // videoTrackFormat.bitrate.
    int minBitRate = (int) Collections.min(videoTrackBitRates);
    if (minBitRate == currentBitRate) {
      return "Lowest";
    }
    int maxBitRate = (int) Collections.max(videoTrackBitRates);
    if (maxBitRate == currentBitRate) {
      return "Highest";
    }
    return "Middle";
  }

  /**
   * A null Tracks gives an empty string; the label can also be null when the selected text format
   * carries no language.
   */
  public static String getTextTrackLabel(Tracks tracksInfo) {
    String languageLabel = "";
    if (tracksInfo == null) {
      return languageLabel;
    }
    Format textFormat = null;
    Iterator groups = tracksInfo.getGroups().iterator();
    // Groups are scanned until a text group has a selected track; the first such track wins, else
    // the label stays empty.
    while (groups.hasNext()) {
      Tracks.Group tracks = (Tracks.Group) groups.next();
      if (tracks.getType() == C.TRACK_TYPE_TEXT) {
        for (int i = 0; i < tracks.length; i++) {
          boolean isSelected = tracks.isTrackSelected(i);
          if (isSelected) {
            textFormat = tracks.getTrackFormat(i);
            break;
          }
        }
      }
      if (textFormat != null) {
        languageLabel = textFormat.language;
        break;
      }
    }
    return languageLabel;
  }

  /**
   * Packs the renderer and group indices with packIndices, which throws when they are too large,
   * maps the type through toTrackType and copies display fields from the format, which must not be
   * null. The group index is also passed on by itself.
   */
  public static MediaTrack2 createTrackInfo(int rendererIndex, String trackId, int groupIndex,
                                            int trackType, Format format) {
    return new MediaTrack2(
        packIndices(rendererIndex, groupIndex),
        toTrackType(trackType),
        format.height,
        format.width,
        format.bitrate,
        format.language,
        format.label,
        format.codecs,
        format.containerMimeType,
        trackId,
        groupIndex
    );
  }

  /**
   * Layout: renderer index in bits 5 to 12, group index in bits 0 to 4, so the renderer may be at
   * most 255 and the group at most 31. Example: renderer 3 and group 2 give 3 << 5 | 2 = 98.
   */
  public static int packIndices(int rendererIndex, int groupIndex) {
    if (rendererIndex > (1 << 8) - 1 || groupIndex > (1 << 5) - 1) {
      throw new IllegalArgumentException("indices too large: [" + rendererIndex + ", " + groupIndex + "]");
    }
    return (rendererIndex << 5) | groupIndex;
  }

  /**
   * An empty allowed list returns the available array itself. A * entry starts from every
   * available item; otherwise only allowed items that are also available are kept, in the allowed
   * list's order. Entries starting with - name items removed afterwards in either mode. Example:
   * available a, b, c with allowed *, -b gives a, c; allowed c, a, -a gives c.
   */
  public static String[] filterItems(String[] availableList, String[] allowedList) {
    if (allowedList.length == 0) {
      return availableList;
    }
    List<String> available = Arrays.asList(availableList);
    List<String> allowed = Arrays.asList(allowedList);

    List<String> blocked = new ArrayList<>();
    List<String> filtered = new ArrayList<>();
    boolean unblockUnmentioned = false;

    if (allowed.contains("*")) {
      filtered.addAll(available);
      unblockUnmentioned = true;
    }

    for (String item : allowed) {
      if (item.startsWith("-")) {
        blocked.add(item.substring(1));
      } else if (!unblockUnmentioned && available.contains(item)) {
        filtered.add(item);
      }
    }

    filtered.removeAll(blocked);
    return filtered.toArray(new String[0]);
  }

  /**
   * Looks first in the given style when it is non-zero; a color of 0 there, which includes a
   * missing attribute, falls through to the current theme. A theme attribute that points to a
   * resource is read as a color resource, otherwise its raw data is returned; an attribute the
   * theme cannot resolve leaves 0.
   */
  public static int resolveColor(Context context, int style, int attr) {
    int styleValue = 0;

    if (style != 0) {
      TypedArray styledAttributes = context.obtainStyledAttributes(style, new int[] {attr});
      styleValue = styledAttributes.getColor(0, 0);
      styledAttributes.recycle();
    }

    if (styleValue == 0) {
      TypedValue value = new TypedValue();
      Resources.Theme theme = context.getTheme();

      boolean resolved = theme.resolveAttribute(attr, value, true);
      if (resolved) {
        if (value.resourceId != 0) {
          //noinspection deprecation
          return context.getResources().getColor(value.resourceId);
        }
        return value.data;
      }
    }

    return styleValue;
  }

  /**
   * False when authToken and videoId are both set, or when token and referrer are both set;
   * otherwise true only for a non-empty description.
   */
  public static boolean isLicenseRequestValid(VdoInitParams params) {
    if (params.authToken != null && params.videoId != null) {
      return false;
    }

    if (params.token != null && params.referrer != null) {
      return false;
    }

    return !Logger.isNullOrEmpty(params.description);
  }

  /**
   * Stored under the cronetSupport key of the shared SpecStore, and the write is queued with
   * apply.
   */
  public static void setCronetEnabled(Context context, boolean value) {
    SpecStore.getInstance(context).putBoolean2("cronetSupport", value);
  }

  // checks that the bundled Media3 library has the expected major and minor version
  public static void checkMedia3Version() {
    String version;
    try {
      // Reading VERSION by reflection gets the value of the library present at run time, not a
      // constant copied in when this class was compiled. A missing field is logged and the version
      // becomes none.
      version = (String) MediaLibraryInfo.class.getField("VERSION").get(null);
      String TAG = MediaLibraryInfo.TAG;
    } catch (NoSuchFieldException | IllegalAccessException e) {
      Log.e("CalvaRix", e.getClass().getSimpleName() + ": " + e.getMessage());
      version = "none";
    }
    String expectedVersion = "1.4.1";
    // Only the major and minor numbers must match, so a different patch number passes; a mismatch
    // throws a RuntimeException to the caller.
    if (!isSameMajorMinor(expectedVersion, version)) {
      throw new RuntimeException("Unexpected Media3 version. Expected " + expectedVersion + ", but found " + version);
    }
  }

  /**
   * Thin wrapper over View.generateViewId, whose IDs do not clash with IDs that aapt generates.
   */
  public abstract static class ViewIdHelper {
    public static int generateId() {
      return View.generateViewId();
    }
  }

  /**
   * Builds base/app/version (Linux; Android release; maker_model) followed by a fixed SDK tag; the
   * base part and its slash are left out when the base agent is null or empty. Without a context,
   * the app name and version are both ?, and a package that cannot be found keeps the version ?.
   */
  public static String buildUserAgent(Context context, String baseUserAgent) {
    String applicationName;
    String applicationVersion;
    if (context != null) {
      String packageName = context.getPackageName();
      String versionName = "?";
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        versionName = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Logger.log("VdoUtils", Log.getStackTraceString(e));
      }
      applicationName = packageName;
      applicationVersion = versionName;
    } else {
      applicationName = "?";
      applicationVersion = "?";
    }
    String manufacturer = android.os.Build.MANUFACTURER;
    String model = android.os.Build.MODEL;
    String deviceInfo = manufacturer + "_" + model;
    String osVersion = android.os.Build.VERSION.RELEASE;
    String userDefAgent = (baseUserAgent == null || baseUserAgent.isEmpty()) ? "" : baseUserAgent + "/";
    String sdkVersion = "ExampleVendor_android_aegis/1.28.6";
    return userDefAgent + applicationName + "/" + applicationVersion
        + " (Linux; Android " + osVersion + "; " + deviceInfo + ") " + sdkVersion;
  }

  /**
   * Builds the license payload JSON from a jwt or otp branch, packageName and href when present,
   * tech wv, the Base64 license request, integrity data and device meta. The whole JSON is
   * returned as NO_WRAP Base64 of its UTF-8 bytes.
   */
  public static String buildLicenseRequestBody(
      String packageName,
      String otp2,
      String playbackInfo,
      String videoId,
      String referrer,
      IntegrityTokenResult integrityResult,
      byte[] licenseRequest, DeviceInfo deviceInfo
  ) throws UnsupportedEncodingException, JSONException {
    JSONObject payload = new JSONObject();
    // A JWT sends jwt and videoId; any other non-null value sends otp and playbackInfo;
    // null throws.
    if (isJwtToken(otp2)) {
      payload.put("jwt", otp2);
      payload.put("videoId", videoId);
    } else if (otp2 != null) {
      payload.put("otp", otp2);
      payload.put("playbackInfo", playbackInfo);
    } else {
      throw new IllegalArgumentException("Secure media file. OTP required for secure playback.");
    }

    if (packageName != null) {
      payload.put("packageName", packageName);
    }

    payload.put("tech", "wv");
    if (referrer != null && !referrer.isEmpty()) {
      payload.put("href", referrer);
    }

    // Flag 2 is Base64.NO_WRAP, so the license request holds no line breaks inside the JSON
    // string.
    payload.put("licenseRequest", Base64.encodeToString(licenseRequest, 2)); // base64 encoded

    // A valid result sends its token. An invalid but retryable one sends skippedIntegrity, plus
    // its error code and error, which must be JSON object text or JSONException is thrown. Any
    // other failure adds nothing.
    if (integrityResult != null) {
      if (integrityResult.isValid()) {
        payload.put("integrityToken", integrityResult.getToken());
      } else if (integrityResult.isRetryable()) {
        payload.put("skippedIntegrity", true);
        if (integrityResult.errorMessage != null && !integrityResult.errorMessage.isEmpty()) {
          payload.put("attFailReason", integrityResult.errorCode);
          payload.put("attError", new JSONObject(integrityResult.errorMessage));
        }
      }
    }

    if (deviceInfo != null && deviceInfo.getMeta() != null) {
      payload.put("meta", deviceInfo.getMeta());
    }

    return Base64.encodeToString(
        payload.toString().getBytes("UTF-8"),
        Base64.NO_WRAP
    );
  }

  /** Errors and debug lines go to the Android log; the three methods below discard theirs. */
  public static void error(String tag, String message) {
    // String.valueOf turns a null message into the text null, so Log.e always gets a non-null
    // string.
    Log.e(tag, String.valueOf(message));
  }

  public static void debug(String tag, String message) {
    Log.d(tag, String.valueOf(message));
  }

  public static void log(String tag, String message) {
  }

  public static void logWarning(String tag, String message) {
  }

  public static void logInfo(String tag, String message) {
  }

  private static ExoMediaDrm createDrmCallback(UUID drmSchemeUuid) {
    try {
      // On this path the securityLevel property is set to "L3"; if the scheme is unsupported, a
      // DummyExoMediaDrm is returned instead.
      FrameworkMediaDrm drmCallback = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
      drmCallback.setPropertyString("securityLevel", "L3");
      return drmCallback;
    } catch (UnsupportedDrmException ignored) {
      return new DummyExoMediaDrm();
    }
  }

  /**
   * Builds a Widevine session manager with the license retry policy and an HTTP callback over the
   * given data source factory. OfflineLicenseHelper then reads how long the license in the scheme
   * data has left. The Pair holds the remaining license and playback durations in seconds, as
   * Media3 defines them, and a key loading failure throws DrmSessionException.
   */
  public static Pair createDrmSession(
      DataSource.Factory dsf,
      byte[] schemeData,
      PlayerUtils.WidevineLevel wvLevel) throws DrmSession.DrmSessionException {
    // Level L1 uses FrameworkMediaDrm.DEFAULT_PROVIDER directly; any other level goes through
    // createDrmCallback.
    DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(
            C.WIDEVINE_UUID,
            wvLevel == PlayerUtils.WidevineLevel.L1 ? FrameworkMediaDrm.DEFAULT_PROVIDER : Logger::createDrmCallback
        )
        .setLoadErrorHandlingPolicy(new LicenseFetcher.LicenseRetryPolicy())
        .setKeyRequestParameters(null)
        .build(new HttpMediaDrmCallback(null, false, dsf));

    OfflineLicenseHelper drmManager = new OfflineLicenseHelper(
        drmSessionManager,
        new DrmSessionEventListener.EventDispatcher()
    );
    return drmManager.getLicenseDurationRemainingSec(schemeData);
  }

  public static String getNetworkType(Context context) {
    // Reads the latest type the shared NetworkTypeObserver has seen; the switch maps it to a short
    // lower-case name.
    int typeInt = NetworkTypeObserver.getInstance(context).getNetworkType();
    String type;
    switch (typeInt) {
      case C.NETWORK_TYPE_WIFI:
        type = "wifi";
        break;
      case C.NETWORK_TYPE_2G:
        type = "2g";
        break;
      case C.NETWORK_TYPE_3G:
        type = "3g";
        break;
      case C.NETWORK_TYPE_4G:
        type = "4g";
        break;
      // Both kinds of 5G give "5g", and ethernet and other both give "other"; unlisted codes give
      // "unknown".
      case C.NETWORK_TYPE_5G_SA:
      case C.NETWORK_TYPE_5G_NSA:
        type = "5g";
        break;
      case C.NETWORK_TYPE_CELLULAR_UNKNOWN:
        type = "cellular";
        break;
      case C.NETWORK_TYPE_ETHERNET:
      case C.NETWORK_TYPE_OTHER:
        type = "other";
        break;
      case C.NETWORK_TYPE_OFFLINE:
        type = "offline";
        break;
      default:
        type = "unknown";
        break;
    }
    return type;
  }
}
