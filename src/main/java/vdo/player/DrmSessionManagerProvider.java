/*
 * Caches one DrmSessionManager and rebuilds it whenever get receives a DrmConfiguration that is
 * not equal to the cached one. The build reads plain string options from the configuration's
 * license request headers and wires an HttpMediaDrmCallback into a LicenseFetcher, which becomes
 * the manager's callback. LicenseFetcher reports each license response back through eventListener
 * into reportLicenseEvent. That method parses the response JSON, stores the annotation, updates
 * the analytics session and sends local broadcasts. The Widevine MediaDrm is replaced by
 * createMediaDrmSession only when the headers enforce L3.
 */
package vdo.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.Nullable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import app.integrity.IntegrityRequest;
import app.offline.db.DbAdapter;
import app.playback.session.AnalyticsSession;
import app.playback.session.PlaybackSessionManager;
import com.ralronia.aegis.analytics.internal.AppAnalytics;
import dash.Logger;
import device.DeviceInfo;
import java.util.ArrayList;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import vdo.player.util.PlayerUtils;

/**
 * Builds and manages the DRM session used to fetch licenses for playback.
 *
 * <p>This provider constructs a DRM session manager based on the information
 * associated with a {@link MediaItem}. It extracts DRM-related configuration
 * such as license server URLs, tokens, and request parameters to create a
 * {@link DefaultSessionManager}. The created DRM session also includes
 * analytics reporting to track license events and session metadata.</p>
 *
 * <p>The provider also determines the security level for Widevine DRM
 * (e.g., L1 or L3) and configures the underlying media drm instance accordingly.
 * Session resume information returned from the license server is parsed and
 * broadcast so that playback components can apply server-provided resume
 * settings.</p>
 */
public class DrmSessionManagerProvider implements androidx.media3.exoplayer.drm.DrmSessionManagerProvider {

  /**
   * Used for resources, IntegrityRequest, DbAdapter and LocalBroadcastManager, so it must stay
   * valid for the provider's lifetime.
   */
  private final Context appContext;
  /**
   * Guards request and drmSession together inside get, so a concurrent call cannot pair one
   * configuration with another's manager.
   */
  private final Object lock;

  @Nullable
  private MediaItem.DrmConfiguration request;
  @Nullable
  private DrmSessionManager drmSession;
  @Nullable
  private String analyticsSessionId;

  /**
   * Handed to every LicenseFetcher built here, so license results from all sessions arrive in
   * reportLicenseEvent.
   */
  private final LicenseFetcher.LicenseEventListener eventListener = (isCurrent, playerId, viewId, response, elapsedMs) ->
          reportLicenseEvent(isCurrent, playerId, viewId, response, elapsedMs);

  public DrmSessionManagerProvider(Context context) {
    appContext = context;
    lock = new Object();

    // Computed once per provider, then passed into each DeviceInfo that buildDrmSession creates.
    if (analyticsSessionId == null)
      analyticsSessionId = new AppAnalytics().getAnalyticsString(context);
  }


  private DrmSessionManager buildDrmSession(MediaItem.DrmConfiguration request) {
    // Each option is a header entry looked up by key; a missing key gives null, except
    // l3EnforcementValue, which defaults to "false".
    String packageName = (String) request.licenseRequestHeaders.getOrDefault("packageName", null);
    String failOnKeyRequestWithExpiry = (String) request.licenseRequestHeaders.getOrDefault("failOnKeyRequestWithExpiry", null);
    String wrapped = (String) request.licenseRequestHeaders.getOrDefault("wrapped", null);
    String id = (String) request.licenseRequestHeaders.getOrDefault("otp", null);
    String playbackInfo = (String) request.licenseRequestHeaders.getOrDefault("playbackInfo", null);
    String videoId = (String) request.licenseRequestHeaders.getOrDefault("videoId", null);
    String licenseUrl = request.licenseUri != null ? request.licenseUri.toString() : null;
    String integrityCloudId = (String) request.licenseRequestHeaders.getOrDefault("integrityCloudId", null);
    String fallbackLicenseServerArray = (String) request.licenseRequestHeaders.getOrDefault("fallbackLicenseServerArray", null);
    String referer = (String) request.licenseRequestHeaders.getOrDefault("href", null);
    String userAgent = (String) request.licenseRequestHeaders.getOrDefault("userAgent", null);
    String offlinePlayback = (String) request.licenseRequestHeaders.getOrDefault("offlinePlayback", null);
    String playerViewId = (String) request.licenseRequestHeaders.getOrDefault("playerViewId", null);
    String l3EnforcementValue = (String) request.licenseRequestHeaders.getOrDefault("l3EnforcementValue", "false");
    // Only the exact string "true" enforces L3; "TRUE" or "1" leave the default provider in place.
    boolean isL3enforced = l3EnforcementValue != null && l3EnforcementValue.equals("true");


    IntegrityRequest integrityRequest = new IntegrityRequest(appContext, id, integrityCloudId);

    // Each flag is true only when the header holds one exact string, e.g. wrapped must equal
    // "wrapped".
    boolean isWrapped = wrapped != null && wrapped.equals("wrapped");
    boolean isOfflinePlayback = offlinePlayback != null && offlinePlayback.equals("offlinePlayback");
    boolean failOnKeyRequestWithExpiryBoolean = failOnKeyRequestWithExpiry != null && failOnKeyRequestWithExpiry.equals("failOnKeyRequestWithExpiry");
    // The key set ID may be null; when present, it drives both L1 detection and offline playback
    // mode below.
    byte[] requestData = request.getKeySetId();
    ArrayList<String> fallbackUrls = new ArrayList<>();

    // A malformed fallback array is logged and leaves the fallback list empty; it does not fail
    // the build.
    try {
      if (fallbackLicenseServerArray != null) {
        fallbackUrls = Logger.parseStringArray(fallbackLicenseServerArray);
      }
    } catch (JSONException e) {
      Logger.error("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
    }

    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent);

    // The true flag makes the callback use licenseUrl even if a key request carries its own URL.
    HttpMediaDrmCallback httpDataSource = new HttpMediaDrmCallback(licenseUrl, true, httpDataSourceFactory);

    Resources resources = appContext.getResources();
    LicenseFetcher licenseFetcher = new LicenseFetcher(resources, packageName, failOnKeyRequestWithExpiryBoolean, isWrapped, id, playbackInfo, videoId, integrityRequest, licenseUrl, fallbackUrls, httpDataSource, eventListener, referer, playerViewId, new DeviceInfo(analyticsSessionId));

    // Set on the callback that LicenseFetcher already holds, so the header goes out with every key
    // request that callback makes.
    httpDataSource.setKeyRequestProperty("vdo-sdk", "Aegis/1.28.6");

    DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
    // Without L3 enforcement the framework's default MediaDrm is used; with it, each MediaDrm
    // comes from createMediaDrmSession, given this configuration's key set ID.
    builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, !isL3enforced ? FrameworkMediaDrm.DEFAULT_PROVIDER : uuid -> createMediaDrmSession(requestData, uuid));

    // Offline playback keeps the builder's default error handling; only streaming gets
    // LicenseRetryPolicy.
    if (!isOfflinePlayback)
      builder.setLoadErrorHandlingPolicy(new LicenseFetcher.LicenseRetryPolicy());

    DefaultDrmSessionManager drmSessionManager = builder.build(licenseFetcher);
    // With a stored key set ID the manager restores that offline license for playback instead of
    // requesting new keys.
    if (request.getKeySetId() != null) {
      drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, request.getKeySetId());
    }

    return drmSessionManager;
  }


  /**
   * Forces the "securityLevel" property to "L3" unless a key set ID exists and detectSecurityLevel
   * reports L1. Without a key set ID, no detection runs and L3 always applies. If Widevine is
   * unsupported, a DummyExoMediaDrm is returned instead of throwing.
   */
  private ExoMediaDrm createMediaDrmSession(byte[] drmRequestData, UUID uuid) {
    try {
      boolean secureDecoderRequired = true; // L3
      FrameworkMediaDrm mediaDrm;
      if (drmRequestData != null && detectSecurityLevel(drmRequestData) == PlayerUtils.WidevineLevel.L1) {
        secureDecoderRequired = false; // L1 available: keep the default security level
      }
      mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
      if (secureDecoderRequired) {
        mediaDrm.setPropertyString("securityLevel", "L3");
      }
      return mediaDrm;
    } catch (UnsupportedDrmException e) {
      return new DummyExoMediaDrm();
    }
  }

  /**
   * Example: {"lastResumeTime":{"syncDelta":5,"resumeTime":120}} gives TimeRange(120000, 5), since
   * resumeTime is multiplied by 1000. Missing keys stay 0. On invalid JSON the crash is logged and
   * the no-argument TimeRange is returned.
   */
  private TimeRange parseResumeTime(String drmResponse) {
    long syncDelta = 0L;
    long resumeTime = 0L;
    TimeRange timeRange = new TimeRange();

    try {
      JSONObject drmResponseJson = new JSONObject(drmResponse);
      if (drmResponseJson.has("lastResumeTime")) {
        JSONObject lastResumeTime = drmResponseJson.getJSONObject("lastResumeTime");
        if (lastResumeTime.has("syncDelta")) {
          syncDelta = lastResumeTime.getLong("syncDelta");
        }

        if (lastResumeTime.has("resumeTime")) {
          resumeTime = lastResumeTime.getLong("resumeTime") * 1000L;
        }
      }

      timeRange = new TimeRange(resumeTime, syncDelta);
    } catch (JSONException e) {
      DbAdapter.getInstance(appContext).logCrashAsync(e, (String) null, true);
    }
    return timeRange;
  }

  /**
   * Tries L1 first, then L3; the first level whose session creation does not throw
   * DrmSessionException is returned. NOT_SET is returned when both attempts fail. Only an L1
   * result changes what createMediaDrmSession does.
   */
  private PlayerUtils.WidevineLevel detectSecurityLevel(byte[] drmRequestData) {
    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("VdoDrmSessionManagerProvider");
    PlayerUtils.WidevineLevel securityLevel;
    try {
      securityLevel = PlayerUtils.WidevineLevel.L1;
      Logger.createDrmSession(httpDataSourceFactory, drmRequestData, securityLevel);
    } catch (DrmSession.DrmSessionException e1) {
      try {
        securityLevel = PlayerUtils.WidevineLevel.L3;
        Logger.createDrmSession(httpDataSourceFactory, drmRequestData, securityLevel);
      } catch (DrmSession.DrmSessionException e2) {
        securityLevel = PlayerUtils.WidevineLevel.NOT_SET;
      }
    }
    return securityLevel;
  }


  private AnalyticsSession getAnalyticsSession(String playerId, boolean isPlayerSession) {
    AnalyticsSession session = PlaybackSessionManager.getInstance().getSession(playerId, isPlayerSession);
    return session;
  }

  /**
   * Every step runs in order even if parsing fails: store the annotation, report tags and the
   * metaData flag, broadcast the annotation, broadcast the resume setting, then record the load
   * time. A failure in the tags or metaData block is only logged, so the broadcasts still go out.
   */
  private void reportLicenseEvent(boolean isPlayerSession, String playerId, String viewId, String drmResponse, long elapsedMs) {
    AnalyticsSession session = getAnalyticsSession(playerId, isPlayerSession);
    String annotation = null;

    try {
      annotation = parseAnnotationCode(drmResponse);
    } catch (Exception e) {
      Logger.error("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
    }

    TimeRange timeRange = parseResumeTime(drmResponse);
    // Stored even when null, so a response without annotationCode sets a null annotation for this
    // player.
    DbAdapter.getInstance(appContext).setAnnotations(playerId, annotation);

    try {
      JSONObject drmResponseJson = new JSONObject(drmResponse);
      if (drmResponseJson.has("tags"))
        EventReporter.reportTags(session, drmResponseJson.getString("tags"));

      if (drmResponseJson.has("metaData")) {
        String metaData96Bit = Logger.hexToBinaryString(drmResponseJson.getString("metaData"));

        // Tests for "01" at index 8 of the converted binary string; a match sends the enf_blocked
        // broadcast.
        if (metaData96Bit.startsWith("01", 8)) {
          Intent intent = new Intent("enf_blocked_action");
          intent.putExtra("enf_blocked", true);
          LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
      }
    } catch (Exception e) {
      Logger.error("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
    }

    // Sent only for a non-empty view ID; a null annotation is sent as an empty string so receivers
    // always get a value.
    if(viewId != null && !viewId.isEmpty()) {
      Intent intent = new Intent("vdo_player_annotation_filter");
      intent.putExtra("vdo_player_view_id", viewId);
      intent.putExtra("vdo_player_annotation", annotation==null?"":annotation);
      LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    // Always broadcast, so when the response has no resume data or is invalid JSON, receivers
    // still get a zero or default TimeRange.
    Intent intent = new Intent("server_resume_setting_action");
    intent.putExtra("server_resume_setting", timeRange);
    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

    EventReporter.reportLoadTime(session, elapsedMs);
  }

  /**
   * Throws JSONException on invalid JSON; returns null when the key is absent.
   */
  private String parseAnnotationCode(String drmResponse) throws JSONException {
    String annotation = null;
    JSONObject drmResponseJson = new JSONObject(drmResponse);
    if (drmResponseJson.has("annotationCode")) {
      annotation = drmResponseJson.getString("annotationCode");
    }

    return annotation;
  }

  /**
   * Throws if the item has no local configuration; items without DRM get DRM_UNSUPPORTED and leave
   * the cache untouched. Calls with an equal configuration return the cached manager, while a
   * different one builds a replacement under the lock.
   */
  @Override
  public DrmSessionManager get(MediaItem mediaItem) {
    Assertions.checkNotNull(mediaItem.localConfiguration);
    MediaItem.DrmConfiguration request = mediaItem.localConfiguration.drmConfiguration;
    if (request == null) {
      return DrmSessionManager.DRM_UNSUPPORTED;
    }
    synchronized (lock) {
      if (!Util.areEqual(request, this.request)) {
        this.request = request;
        drmSession = buildDrmSession(request);
      }
      return Assertions.checkNotNull(drmSession);
    }
  }
}
