package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.framework.media.a_2;
import com.google.android.gms.cast.framework.media.b_2;
import com.google.android.gms.cast.framework.media.h_2;

import java.util.Arrays;
import java.util.List;

import sd.f_2;
import sd.g_2;

import cast.framework.c_2;
import cast.framework.i_2;
import cast.framework.v_2;

public class VdoCastOptionsProvider implements i_2 {

    @Override
    public c_2 getCastOptions(Context context) {
        // Indices in buttonsInCompactView refer to this list: 1 and 2 are toggle playback and stop
        // casting.
        List<String> buttonActions = Arrays.asList(
                "com.google.android.gms.cast.framework.action.SKIP_NEXT",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING");
        // Show 2 buttons in the collapsed mode.
        int[] buttonsInCompactView = new int[] { 1, 2, };
        h_2 options = new h_2.a_2()
                .b(buttonActions, buttonsInCompactView)
                .c(CustomExpandedControlsActivity.class.getName())
                .a();

        a_2 mediaOptions = 
                new a_2.a_3()
                .c(new CastImagePicker())
                .e(options)
                .b(CustomExpandedControlsActivity.class.getName())
                .a();

        f_2 launchOptions = new f_2.a_2()
                .b(true)
                .a();
        return new c_2.a_2()
                .c(launchOptions)
                .d("4B8C0357")
                .b(mediaOptions)
                .a();
    }

    @Override
    public List<v_2> getAdditionalSessionProviders(Context context) {
        return null;
    }

    private static class CastImagePicker extends com.google.android.gms.cast.framework.media.c_2 {

        @Override
        public ce.a_2 b(g_2 mediaMetadata,
                                             b_2 hints) {
            int imageType = hints.n0();
            // No metadata or no images means no artwork.
            if (mediaMetadata == null || !mediaMetadata.s0()) {
                return null;
            }
            List<ce.a_2> images = mediaMetadata.o0();
            if (images.size() == 1) {
                return images.get(0);
            } else {
                // Type 0 takes the first image; any other type takes the second, which exists
                // whenever there are at least two.
                if (imageType == 0) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
        }
    }

}
