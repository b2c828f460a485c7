/*
 * Stand-in for the Google Cast SDK's MediaTrack (play-services-cast is not served): the members
 * the SDK calls. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

public final class MediaTrack {
    private final long id;
    private final int type;
    private String name;
    private int subtype;
    private String contentId;
    private String language;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() { return id; }
    public int getType() { return type; }
    public String getName() { return name; }
    public int getSubtype() { return subtype; }
    public String getContentId() { return contentId; }
    public String getLanguage() { return language; }

    public static class Builder {
        private final MediaTrack track;

        public Builder(long trackId, int trackType) {
            track = new MediaTrack(trackId, trackType);
        }

        public Builder setName(String name) { track.name = name; return this; }
        public Builder setSubtype(int subtype) { track.subtype = subtype; return this; }
        public Builder setContentId(String contentId) { track.contentId = contentId; return this; }
        public Builder setLanguage(String language) { track.language = language; return this; }
        public MediaTrack build() { return track; }
    }
}
