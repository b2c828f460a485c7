package license;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/** Watches USB debugging (adb) while a video plays and tells the listener when it is turned on. */
public class LicenseChecker {

    public interface Listener {
        void onAdbDetected();
    }

    private final Context context;
    private ContentObserver observer;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    /**
     * A missing setting reads as 0, which counts as off.
     */
    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    public void start(Listener listener) {
        // Drops any earlier observer so that at most one stays registered.
        stop();
        // Changes are handled on the main thread, so the listener runs there.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Fires only when the setting is on; a change back to off is ignored.
                if (isAdbEnabled(context)) {
                    listener.onAdbDetected();
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, observer);
    }

    public void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
