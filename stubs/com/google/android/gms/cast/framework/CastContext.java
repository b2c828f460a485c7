/*
 * Stand-in for the Google Cast SDK's CastContext (play-services-cast-framework is not served):
 * only the members the SDK calls. Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;

    private CastContext() {}

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }
}
