/*
 * Stand-in for the Google Cast SDK's ImageHints (play-services-cast-framework is not served).
 * Not the real Cast framework.
 */
package com.google.android.gms.cast.framework.media;

public class ImageHints {
    private final int type;

    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        // Width and height are dropped.
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
