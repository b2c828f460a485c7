/*
 * Supplies the Cast framework options for this app. It builds notification options with three
 * action buttons, sets CustomExpandedControlsActivity as both the notification target and the
 * expanded controller, and installs an image picker. It also adds launch options that relaunch a
 * running receiver, and sets a fixed receiver application id.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

import cast.framework.OptionsProvider;

public class VdoCastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = Arrays.asList(
                "com.google.android.gms.cast.framework.action.SKIP_NEXT",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING");
        // Show 2 buttons in the collapsed mode.
        int[] buttonsInCompactView = new int[] { 1, 2, };
        // Compact indices 1 and 2 select TOGGLE_PLAYBACK and STOP_CASTING from the list above;
        // SKIP_NEXT appears only in the expanded notification.
        NotificationOptions options = new NotificationOptions.Builder()
                .setActions(buttonActions, buttonsInCompactView)
                .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = 
                new CastMediaOptions.Builder()
                .setImagePicker(new CastImagePicker())
                .setNotificationOptions(options)
                .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();

        // With relaunch-if-running set to true, the receiver application is restarted even when it
        // is already running.
        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setRelaunchIfRunning(true)
                .build();
        return new CastOptions.Builder()
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId("4B8C0357")
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List getAdditionalSessionProviders(Context context) {
        // A null return adds no session providers beyond the Cast one.
        return null;
    }

    /**
     * Chooses the artwork: null when there is no metadata or no images, the only image when there
     * is one, and otherwise the first image for hint type 0 and the second for any other type. For
     * example, two images with hint type 1 give images.get(1).
     */
    private static class CastImagePicker extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata,
                                             ImageHints hints) {
            int imageType = hints.getType();
            if (mediaMetadata == null || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            if (images.size() == 1) {
                return images.get(0);
            } else {
                if (imageType == 0) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
        }
    }

}
