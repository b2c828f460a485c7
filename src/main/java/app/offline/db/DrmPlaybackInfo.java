/*
 * Immutable result of a DRM playback lookup. It adds license, manifest, token, caption and chapter
 * fields to the media id, track key and tracks kept by DownloadRequestBase. Each field is set once
 * from the constructor argument in the matching position.
 */
package app.offline.db;

import app.download.DownloadRequestBase;
import app.model.Caption;
import app.model.Chapter;
import app.model.MediaTrack2;
import app.model.TrackKey;

import java.util.List;

public final class DrmPlaybackInfo extends DownloadRequestBase {
    public final List<Caption> audioList;
    public final String authToken;
    public final String cdnHost;
    public final String deviceToken;
    /**
     * Always the empty string; no constructor argument sets it.
     */
    public final String emptyPlaceholder;
    public final String licenseUrl;
    public final String manifestUrl;
    public final String playbackInfo;
    public final String serviceName;
    public final List<Chapter> subtitleList;

    /**
     * Parameters are taken strictly by position, so callers must pass values in this order; the
     * lists are stored as given, not copied.
     */
    public DrmPlaybackInfo(String mediaId, TrackKey trackKey, MediaTrack2[] trackList, String licenseUrl, String manifestUrl, String cdnHost, String authToken, String deviceToken, String playbackInfo, List<Caption> audioList, List<Chapter> subtitleList, String serviceName) {
        super(mediaId, trackKey, trackList);
        this.licenseUrl = licenseUrl;
        this.manifestUrl = manifestUrl;
        this.cdnHost = cdnHost;
        this.authToken = authToken;
        this.deviceToken = deviceToken;
        this.playbackInfo = playbackInfo;
        this.audioList = audioList;
        this.subtitleList = subtitleList;
        this.serviceName = serviceName;
        this.emptyPlaceholder = "";
    }
}
