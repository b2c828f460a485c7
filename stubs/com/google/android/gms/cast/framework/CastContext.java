/*
 * Stand-in for the Google Cast SDK's CastContext (play-services-cast-framework is not served):
 * only the members the SDK calls. Like the real one it is made from the options provider that
 * the app's manifest names; its session manager talks to a fake receiver. Not the real Cast
 * framework.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

import cast.framework.OptionsProvider;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    /** Throws IllegalStateException when the manifest names no usable options provider. */
    public static synchronized CastContext getSharedInstance(Context context) {
        // No main-thread check here, though the real CastContext requires the main thread.
        if (sharedInstance == null) {
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String providerName = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
                sharedInstance = new CastContext(provider.getCastOptions(context.getApplicationContext()));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return sharedInstance;
    }

    /** Null until {@link #getSharedInstance(Context)} has made it. */
    public static synchronized CastContext getSharedInstance() {
        return sharedInstance;
    }

    /** Made at once when it exists, else on the executor. */
    public static synchronized Task<CastContext> getSharedInstance(Context context, Executor executor) {
        if (sharedInstance != null) {
            return Tasks.forResult(sharedInstance);
        }
        return Tasks.call(executor, () -> getSharedInstance(context));
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        sessionManager.castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        sessionManager.castStateListeners.remove(listener);
    }
}
