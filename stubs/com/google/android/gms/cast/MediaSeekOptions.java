/*
 * Stand-in for the Google Cast SDK's MediaSeekOptions (play-services-cast is not served): the
 * members the SDK calls. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

public final class MediaSeekOptions {
    private long position;

    public long getPosition() { return position; }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long position) { options.position = position; return this; }
        public MediaSeekOptions build() { return options; }
    }
}
