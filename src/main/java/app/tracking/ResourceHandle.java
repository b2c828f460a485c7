package app.tracking;

import android.content.Context;
import android.os.AsyncTask;

import app.offline.db.DbAdapter;

/**
 * The handle that the SDK's public objects take when they are created and check at the start of
 * each public call. A handle made with a context counts each call in the usage log, which the
 * usage worker uploads; one made without a context counts nothing.
 */
public final class ResourceHandle {
    private final Context context;

    private ResourceHandle(Context context) {
        this.context = context;
    }

    public static ResourceHandle create(Object owner) {
        // An owner that is not a Context gives a handle that counts nothing.
        return new ResourceHandle(owner instanceof Context ? ((Context) owner).getApplicationContext() : null);
    }

    /** Counts the public call that made it, off the calling thread. */
    public void check() {
        if (context == null) {
            return;
        }
        // The caller's frame must be read here on the calling thread, because the executor's stack
        // no longer holds it. Calling check through a helper changes which method index 2 names.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        // Recording runs on AsyncTask's serial executor, so the database write stays off the
        // calling thread.
        AsyncTask.execute(() -> {
            try {
                DbAdapter.getInstance(context).recordUsage(caller.getMethodName(), caller.getClassName());
            } catch (RuntimeException ignored) {
                // counting must never break the call it counts
            }
        });
    }
}
