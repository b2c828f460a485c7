/*
 * Stand-in for the Google Cast SDK's CastButtonFactory (play-services-cast-framework is not
 * served): only the members the SDK calls. The real one hands the button its route selector; the
 * stand-in has no routes to offer. Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {}

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        // Ignores the button, which the real factory gives a route selector.
        CastContext.getSharedInstance(context);
    }

    /** The menu's route item, as the real one returns it. */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        CastContext.getSharedInstance(context);
        return menu.findItem(menuResourceId);
    }
}
