/*
 * Stand-in for the Google Cast SDK's CastContext (play-services-cast-framework is not served):
 * only the members the SDK calls. Its session manager talks to a fake receiver. Not the real Cast
 * framework.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {}

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    /** Null until {@link #getSharedInstance(Context)} has made it. */
    public static synchronized CastContext getSharedInstance() {
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
