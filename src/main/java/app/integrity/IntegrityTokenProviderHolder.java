/*
 * Keeps one process-wide holder that prepares a Play Integrity standard token provider and caches
 * it for later requests. prepareProvider posts requestProvider onto the caller's looper. With no
 * cached provider, requestProvider asks a StandardIntegrityManager to prepare one; the task's
 * callbacks run on a single-thread executor and post the outcome back to that looper. A cached
 * provider is handed back without a new prepare call. clearProvider or a failed prepare drops the
 * cache, so the next request prepares again.
 */
package app.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IntegrityTokenProviderHolder {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static IntegrityTokenProviderHolder instance;
    private final Context context;
    private StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;
    /** Runs the prepare callbacks, which post their result on to the requester's looper. */
    private final Executor callbackExecutor = Executors.newSingleThreadExecutor();

    private IntegrityTokenProviderHolder(Context context) {
        this.context = context;
    }

    private static void notifyFailure(OnFailureListener failureListener, Exception e) {
        failureListener.onFailure(e);
    }

    public static IntegrityTokenProviderHolder getInstance(Context context) {
        synchronized (IntegrityTokenProviderHolder.class) {
            // Only the first context passed in is kept; contexts given in later calls are ignored.
            if (instance == null)
                instance = new IntegrityTokenProviderHolder(context);
        }
        return instance;
    }

    /**
     * The cloud project number is used only when a new provider is prepared. A cached provider is
     * returned whatever number is asked for.
     */
    private void requestProvider(
            long cloudProjectNumberLong,
            Looper backgroundLooper,
            OnSuccessListener providerListener,
            OnFailureListener failureListener)
    {
        if (tokenProvider == null) {
            StandardIntegrityManager integrityManager = IntegrityManagerFactory.createStandard(context);
            Task<StandardIntegrityManager.StandardIntegrityTokenProvider> task = integrityManager.prepareIntegrityToken(
                    StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(cloudProjectNumberLong)
                            .build());

            // Both callbacks run on the holder's one executor, so the result arrives off the
            // looper and is posted back to it below.
            task
                    .addOnSuccessListener(callbackExecutor, (provider) ->
                            onProviderReady(backgroundLooper, providerListener, provider))
                    .addOnFailureListener(callbackExecutor, (e) ->
                            onPrepareFailed(backgroundLooper, failureListener, e));
        }
        else {
            if (backgroundLooper != null) {
                // The provider is delivered through a posted task, not a direct call, so the
                // listener runs after requestProvider has returned.
                new Handler(backgroundLooper).post(() -> deliverProvider(providerListener));
            }
            else {
                providerListener.onSuccess(tokenProvider);
            }
        }
    }

    private void onPrepareFailed(Looper backgroundLooper, final OnFailureListener failureListener, final Exception e) {
        // Clearing the cache here makes the next request start a fresh prepare instead of reusing
        // a provider.
        tokenProvider = null;
        if (backgroundLooper != null) {
            new Handler(backgroundLooper).post(() -> notifyFailure(failureListener, e));
        } else {
            failureListener.onFailure(e);
        }
    }

    private void onProviderReady(Looper backgroundLooper, final OnSuccessListener providerListener, final StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
        // Caching the provider before delivery lets later requests skip the prepare call.
        tokenProvider = provider;
        if (backgroundLooper != null) {
            new Handler(backgroundLooper).post(() -> deliverProviderSync(providerListener, provider));
        } else {
            providerListener.onSuccess(provider);
        }
    }

    /**
     * Reads the field when the posted task runs, not when it was posted.
     */
    private void deliverProvider(OnSuccessListener providerListener) {
        providerListener.onSuccess(tokenProvider);
    }

    /**
     * Passes on the provider captured when the task was posted, whatever the field holds by then.
     */
    private static void deliverProviderSync(OnSuccessListener providerListener, final StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
        providerListener.onSuccess(provider);
    }

    /**
     * Refusing to clone keeps getInstance's object the only instance.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * PlayIntegrityHelper calls this after any error, so the next request prepares a new provider.
     */
    public void clearProvider() {
        tokenProvider = null;
    }

    public void prepareProvider(
            Looper backgroundLooper,
            long cloudProjectNumber,
            OnSuccessListener providerListener,
            OnFailureListener failureListener)
    {
        // Posting to backgroundLooper means requestProvider and its listener calls run on that
        // looper's thread.
        new Handler(backgroundLooper).post(() -> requestProvider(cloudProjectNumber, backgroundLooper, providerListener, failureListener));
    }
}
