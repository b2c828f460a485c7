/*
 * Stand-in for the Google Cast SDK's CastButtonFactory (play-services-cast-framework is not
 * served): only the member the SDK calls. The real one hands the button its route selector; the
 * stand-in has no routes to offer. Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {}

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        CastContext.getSharedInstance(context);
    }
}
