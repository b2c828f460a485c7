/*
 * Static helpers that describe the device and app for session payloads: sanitized Build fields,
 * device type, installer, screen size, ABIs, debug and debuggable flags, platform name and boot
 * time. Most lookups fall back to a marker string or a default instead of throwing. Only error
 * writes to the Android log; the other log methods are empty.
 */
package app.playback.session;

import android.app.UiModeManager;
import android.util.Log;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

abstract class SessionLog {
    public static final String manufacturer = sanitize(Build.MANUFACTURER);
    public static final String brand = sanitize(Build.BRAND);
    public static final String model = sanitize(Build.MODEL);
    public static final String device = sanitize(Build.DEVICE);
    public static final String product = sanitize(Build.PRODUCT);

    /** Errors go to the Android log. */
    public static void error(String tag, String string) {
        Log.e(tag, string);
    }

    // Logging is disabled; these methods intentionally do nothing.
    public static void logInfo(String tag, String string) {
    }

    public static void logDebug(String tag, String string) {
    }

    public static void logWarning(String tag, String string) {
    }

    private static boolean isTelevision(Context context) {
        // Only the television UI mode counts, so every other mode reports mobile from
        // getDeviceType.
        return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static String getDeviceType(Context context) {
        if (isTelevision(context))
            return "television";
        return "mobile";
    }

    static String getVendor(Context context) {
        try {
            // A null installer name becomes NULLSTR through sanitize, and any thrown exception
            // gives NA.
            return sanitize(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            return "NA";
        }
    }

    /**
     * Returns {screen: {height, width}} from the display's real size, for example height 2400 and
     * width 1080. Any failure leaves the object empty.
     */
    static JSONObject getScreenInfo(Context context) {
        JSONObject result = new JSONObject();
        try {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            JSONObject screenObj = new JSONObject();
            screenObj.put("height", size.y).put("width", size.x);
            result.put("screen", screenObj);
        } catch (Exception ignore) {
        }
        return result;
    }

    static String getPrimaryAbi() {
        String s = null;
        try {
            // A device with no ABI at this index throws here, which leaves s null; truncate then
            // turns it into NULLSTR.
            s = Build.SUPPORTED_ABIS[0];
        } catch (Exception ignored) {
        }
        return truncate(s, 20);
    }

    static String getSecondaryAbi() {
        String s = null;
        try {
            s = Build.SUPPORTED_ABIS[1];
        } catch (Exception ignored) {
        }
        return truncate(s, 20);
    }

    static boolean isDebugBuild(Context context) {
        // Reads the DEBUG field of the app's BuildConfig by reflection. A null context or any
        // failure, such as no BuildConfig under the package name, reports true.
        if (context == null) return true;
        try {
            Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
            Field debugField = buildConfigClass.getField("DEBUG");
            return debugField.getBoolean(null);
        } catch (Exception e) {
            return true;
        }
    }

    static boolean isSigned(Context context) {
        if (context == null) return false;
        // True whenever FLAG_DEBUGGABLE is clear; no signature is examined.
        return !((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private static String sanitize(String original) {
        // Replaces null with NULLSTR and empty with EMPTYSTR, so payload fields are never null or
        // empty.
        return original == null ? "NULLSTR" : (original.isEmpty() ? "EMPTYSTR" : original);
    }

    private static String truncate(String original, int length) {
        if (original == null) return "NULLSTR";
        if (length <= 0) return "INVALIDINDEX";
        // Cuts the string to at most length characters: arm64-v8a stays whole, while a
        // 25-character name keeps its first 20.
        return original.substring(0, Math.min(original.length(), length));
    }

    static String getPlatform() {
        return "playerhub";
    }

    // Boot time in seconds since the epoch.
    public static long getLastBootTime() {
        // elapsedRealtime counts from boot including deep sleep, so subtracting it from the wall
        // clock gives the boot instant. For example, 1,700,000,000,000 minus 3,600,000
        // milliseconds gives 1,699,996,400 seconds.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }
}
