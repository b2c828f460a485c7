package vdo.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.Nullable;

import app.integrity.IntegrityRequest;
import app.offline.db.DbAdapter;
import app.playback.session.AnalyticsSession;
import app.playback.session.PlaybackSessionManager;
import broadcast.BroadcastSender;
import com.ralronia.aegis.analytics.internal.AppAnalytics;
import common.Assertions;
import common.Util;
import dash.Logger;
import datasource.HttpFactory;
import device.DeviceInfo;
import drm.DefaultSessionManager;
import drm.DrmException;
import drm.DrmSession;
import drm.DrmSessionSource;
import drm.DrmSupport;
import drm.ErrorSession;
import drm.FrameworkMediaDrm;
import drm.HttpSource;
import drm.MediaDrmInstance;
import java.util.ArrayList;
import java.util.UUID;
import media.DlSpec;
import media.MediaItem;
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
public class DrmSessionManagerProvider implements DrmSessionSource {

  /**
   * The application context is held for the provider's lifetime; it feeds resources, the database
   * adapter and broadcasts.
   */
  private final Context appContext;
  /**
   * Guards request and drmSession so that concurrent acquireSession calls build at most one
   * session per distinct request.
   */
  private final Object lock;

  @Nullable
  private MediaItem.LicenseRequest request;
  @Nullable
  private DrmSession drmSession;
  @Nullable
  private String analyticsSessionId;

  /**
   * Kept as a field so every LicenseFetcher built by this provider reports through the same
   * listener.
   */
  private final LicenseFetcher.LicenseEventListener eventListener = (isCurrent, playerId, viewId, response, elapsedMs) ->
          reportLicenseEvent(isCurrent, playerId, viewId, response, elapsedMs);

  public DrmSessionManagerProvider(Context context) {
    appContext = context;
    lock = new Object();

    // Always true here, since field initializers leave analyticsSessionId null before the
    // constructor body runs.
    if (analyticsSessionId == null)
      analyticsSessionId = new AppAnalytics().getSessionId(context);
  }


  /**
   * Builds a fresh session manager from the request params; every flag parameter counts as set
   * only when its value equals an exact marker string, and any other value, including a missing
   * one, means false.
   */
  private DrmSession buildDrmSession(MediaItem.LicenseRequest request) {
    String packageName = (String) request.params.getOrDefault("packageName", null);
    String failOnKeyRequestWithExpiry = (String) request.params.getOrDefault("failOnKeyRequestWithExpiry", null);
    String wrapped = (String) request.params.getOrDefault("wrapped", null);
    String id = (String) request.params.getOrDefault("otp", null);
    String playbackInfo = (String) request.params.getOrDefault("playbackInfo", null);
    String videoId = (String) request.params.getOrDefault("videoId", null);
    String licenseUrl = request.uri != null ? request.uri.toString() : null;
    String integrityCloudId = (String) request.params.getOrDefault("integrityCloudId", null);
    String fallbackLicenseServerArray = (String) request.params.getOrDefault("fallbackLicenseServerArray", null);
    String referer = (String) request.params.getOrDefault("href", null);
    String userAgent = (String) request.params.getOrDefault("userAgent", null);
    String offlinePlayback = (String) request.params.getOrDefault("offlinePlayback", null);
    String playerViewId = (String) request.params.getOrDefault("playerViewId", null);
    // Defaults to "false", so only the literal "true" turns on the custom Widevine provider below.
    String l3EnforcementValue = (String) request.params.getOrDefault("l3EnforcementValue", "false");
    boolean isL3enforced = l3EnforcementValue != null && l3EnforcementValue.equals("true");


    IntegrityRequest integrityRequest = new IntegrityRequest(appContext, id, integrityCloudId);

    boolean isWrapped = wrapped != null && wrapped.equals("wrapped");
    boolean isOfflinePlayback = offlinePlayback != null && offlinePlayback.equals("offlinePlayback");
    boolean failOnKeyRequestWithExpiryBoolean = failOnKeyRequestWithExpiry != null && failOnKeyRequestWithExpiry.equals("failOnKeyRequestWithExpiry");
    byte[] requestData = request.getData();
    ArrayList<String> fallbackUrls = new ArrayList<>();

    // A malformed fallback array is logged and ignored, leaving the fallback list empty rather
    // than failing the build.
    try {
      if (fallbackLicenseServerArray != null) {
        fallbackUrls = Logger.parseFallbackUrls(fallbackLicenseServerArray);
      }
    } catch (JSONException e) {
      Logger.error("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
    }

    HttpFactory.Builder httpDataSourceFactory = new HttpFactory.Builder()
            .setUserAgent(userAgent);

    HttpSource httpDataSource = new HttpSource(licenseUrl, true, httpDataSourceFactory);

    Resources resources = appContext.getResources();
    LicenseFetcher licenseFetcher = new LicenseFetcher(resources, packageName, failOnKeyRequestWithExpiryBoolean, isWrapped, id, playbackInfo, videoId, integrityRequest, licenseUrl, fallbackUrls, httpDataSource, eventListener, referer, playerViewId, new DeviceInfo(analyticsSessionId));

    // Set after the fetcher is built; the fetcher receives the same HttpSource instance, so it
    // still sees this header.
    httpDataSource.setRequestProperty("vdo-sdk", "Aegis/1.28.6");

    DefaultSessionManager.Builder builder = new DefaultSessionManager.Builder();
    // Without L3 enforcement the framework's default provider is used; otherwise each Widevine
    // instance goes through createMediaDrmSession with this request's data.
    builder.setUuidProvider(DlSpec.WIDEVINE_UUID, !isL3enforced ? FrameworkMediaDrm.DEFAULT_PROVIDER : uuid -> createMediaDrmSession(requestData, uuid));

    // Offline playback keeps the manager's default load policy.
    if (!isOfflinePlayback)
      builder.setLoadPolicy(new LicenseFetcher.LicenseLoadPolicy());

    DefaultSessionManager drmSessionManager = builder.build(licenseFetcher);
    // When the request carries data, keys are restored from it before the manager is returned.
    if (request.getData() != null) {
      drmSessionManager.restoreKeys(0, request.getData());
    }

    return drmSessionManager;
  }


  /**
   * Forces the L3 security level unless the request data is proven to work at L1; any DrmException
   * yields an ErrorSession instead of throwing.
   */
  private MediaDrmInstance createMediaDrmSession(byte[] drmRequestData, UUID uuid) {
    try {
      boolean secureDecoderRequired = true; // L3
      FrameworkMediaDrm mediaDrm;
      // With null request data no probe is made and the instance is pinned to L3.
      if (drmRequestData != null && detectSecurityLevel(drmRequestData) == PlayerUtils.WidevineLevel.L1) {
        secureDecoderRequired = false; // L1 available: keep the default security level
      }
      mediaDrm = FrameworkMediaDrm.newInstance(DlSpec.WIDEVINE_UUID);
      if (secureDecoderRequired) {
        mediaDrm.setPropertyString("securityLevel", "L3");
      }
      return mediaDrm;
    } catch (DrmException e) {
      return new ErrorSession();
    }
  }

  /**
   * Returns an empty TimeRange when the response is not valid JSON, and zero for any field that is
   * absent. resumeTime arrives in seconds and is scaled to milliseconds, so 42 becomes 42000;
   * syncDelta is passed on unscaled.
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
   * Probes L1 first and falls back to L3 only if L1 fails; NOT_SET means both probes threw
   * KeyRequestException.
   */
  private PlayerUtils.WidevineLevel detectSecurityLevel(byte[] drmRequestData) {
    HttpFactory.Builder httpDataSourceFactory = new HttpFactory.Builder().setUserAgent("VdoDrmSessionManagerProvider");
    PlayerUtils.WidevineLevel securityLevel;
    try {
      securityLevel = PlayerUtils.WidevineLevel.L1;
      Logger.checkSecurityLevel(httpDataSourceFactory, drmRequestData, securityLevel);
    } catch (DrmSupport.KeyRequestException e1) {
      try {
        securityLevel = PlayerUtils.WidevineLevel.L3;
        Logger.checkSecurityLevel(httpDataSourceFactory, drmRequestData, securityLevel);
      } catch (DrmSupport.KeyRequestException e2) {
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
   * Each parsing step catches its own failure, so a bad annotation, tags or metaData field does
   * not stop the later broadcasts or the load time report.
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
    // Stored even when null, which happens when the response lacks annotationCode or fails to
    // parse.
    DbAdapter.getInstance(appContext).setAnnotations(playerId, annotation);

    try {
      JSONObject drmResponseJson = new JSONObject(drmResponse);
      if (drmResponseJson.has("tags"))
        EventReporter.reportTags(session, drmResponseJson.getString("tags"));

      if (drmResponseJson.has("metaData")) {
        String metaData96Bit = Logger.decodeMetaData(drmResponseJson.getString("metaData"));

        // Checks the two characters at offset 8 of the decoded metaData; a decoded string shorter
        // than ten characters simply fails the match.
        if (metaData96Bit.startsWith("01", 8)) {
          Intent intent = new Intent("enf_blocked_action");
          intent.putExtra("enf_blocked", true);
          BroadcastSender.getInstance(appContext).sendBroadcast(intent);
        }
      }
    } catch (Exception e) {
      Logger.error("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
    }

    // The annotation broadcast is sent only for a non-empty view id, and a missing annotation is
    // sent as an empty string.
    if(viewId != null && !viewId.isEmpty()) {
      Intent intent = new Intent("vdo_player_annotation_filter");
      intent.putExtra("vdo_player_view_id", viewId);
      intent.putExtra("vdo_player_annotation", annotation==null?"":annotation);
      BroadcastSender.getInstance(appContext).sendBroadcast(intent);
    }

    // Always broadcast, even when parsing failed and the range is empty.
    Intent intent = new Intent("server_resume_setting_action");
    intent.putExtra("server_resume_setting", timeRange);
    BroadcastSender.getInstance(appContext).sendBroadcast(intent);

    EventReporter.reportLoadTime(session, elapsedMs);
  }

  private String parseAnnotationCode(String drmResponse) throws JSONException {
    String annotation = null;
    JSONObject drmResponseJson = new JSONObject(drmResponse);
    if (drmResponseJson.has("annotationCode")) {
      annotation = drmResponseJson.getString("annotationCode");
    }

    return annotation;
  }

  @Override
  public DrmSession acquireSession(MediaItem mediaItem) {
    // A mediaItem with no drm configuration fails here rather than later.
    Assertions.checkNotNull(mediaItem.drm);
    MediaItem.LicenseRequest request = mediaItem.drm.licenseRequest;
    if (request == null) {
      return DrmSession.EMPTY;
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
