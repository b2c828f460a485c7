/*
 * Stand-in for the Google Cast SDK's ImagePicker (play-services-cast-framework is not served).
 * Not the real Cast framework.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class ImagePicker {
    public abstract WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints hints);
}
