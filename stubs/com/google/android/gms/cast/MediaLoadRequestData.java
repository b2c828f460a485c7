/*
 * Stand-in for the Google Cast SDK's MediaLoadRequestData (play-services-cast is not served): the
 * members the SDK calls. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private long currentTime;
    private Boolean autoplay = true;

    public MediaInfo getMediaInfo() { return mediaInfo; }
    public long getCurrentTime() { return currentTime; }
    public Boolean getAutoplay() { return autoplay; }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) { data.mediaInfo = mediaInfo; return this; }
        /**
         * Track ids are dropped, unlike the Cast SDK.
         */
        public Builder setActiveTrackIds(long[] ids) { return this; }
        public Builder setCurrentTime(long currentTime) { data.currentTime = currentTime; return this; }
        public Builder setAutoplay(Boolean autoplay) { data.autoplay = autoplay; return this; }
        public MediaLoadRequestData build() { return data; }
    }
}
