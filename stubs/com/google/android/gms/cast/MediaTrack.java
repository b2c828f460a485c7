/*
 * Stand-in for the Google Cast SDK's MediaTrack (play-services-cast is not served): the members
 * the SDK calls; the receiver stand-in plays no tracks, so only the language is kept. Not the real
 * Cast SDK.
 */
package com.google.android.gms.cast;

public final class MediaTrack {
    private String language;

    private MediaTrack() {}

    public String getLanguage() { return language; }

    public static class Builder {
        private final MediaTrack track = new MediaTrack();

        /**
         * Id and type are dropped, unlike the Cast SDK.
         */
        public Builder(long trackId, int trackType) {}

        public Builder setName(String name) { return this; }
        public Builder setSubtype(int subtype) { return this; }
        public Builder setContentId(String contentId) { return this; }
        public Builder setLanguage(String language) { track.language = language; return this; }
        public MediaTrack build() { return track; }
    }
}
