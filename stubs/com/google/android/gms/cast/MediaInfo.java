/*
 * Stand-in for the Google Cast SDK's MediaInfo (play-services-cast is not served): the members
 * the SDK calls. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

public final class MediaInfo {
    private final String contentId;
    private String contentType;
    private List<MediaTrack> mediaTracks;
    private MediaMetadata metadata;
    private JSONObject customData;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() { return contentId; }
    public String getContentType() { return contentType; }
    public List<MediaTrack> getMediaTracks() { return mediaTracks; }
    public MediaMetadata getMetadata() { return metadata; }
    public JSONObject getCustomData() { return customData; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        /**
         * Stream type is dropped; the Cast SDK keeps it.
         */
        public Builder setStreamType(int streamType) { return this; }
        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }
        public Builder setMediaTracks(List<MediaTrack> tracks) { info.mediaTracks = tracks; return this; }
        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }
        public MediaInfo build() { return info; }
    }
}
