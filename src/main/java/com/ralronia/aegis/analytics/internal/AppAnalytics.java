package com.ralronia.aegis.analytics.internal;

import android.content.Context;

import app.playback.session.SessionFactory;

/** What a licence request tells of the SDK's analytics: the id of this SDK session. */
public class AppAnalytics {
    /**
     * The id comes from SessionFactory and is the same whatever context is passed.
     */
    public String getAnalyticsString(Context context) {
        return SessionFactory.getSessionId();
    }
}
