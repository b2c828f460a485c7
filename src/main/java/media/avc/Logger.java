/*
 * Tagged wrapper over android.util.Log with a process-wide minimum level. Levels 0 to 3 map to
 * verbose, info, warn and error, and a message is logged only when its level is at least the
 * shared minimum.
 */
package media.avc;

import android.util.Log;

public class Logger {
    /**
     * Static, so setMinLevel affects every instance; at the default of 0, every level passes.
     */
    private static int minLevel;
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    private void log(int level, String message, Throwable throwable) {
        if (!isLoggable(level)) {
            return;
        }
        switch (level) {
            case 0:
                Log.v(this.tag, message, throwable);
                return;
            case 1:
                Log.i(this.tag, message, throwable);
                return;
            case 2:
                Log.w(this.tag, message, throwable);
                return;
            case 3:
                Log.e(this.tag, message, throwable);
                return;
            // Levels above 3 pass the level check but nothing is logged.
            default:
                return;
        }
    }

    public static void setMinLevel(int level) {
        minLevel = level;
    }

    private boolean isLoggable(int level) {
        return minLevel <= level;
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable throwable) {
        log(3, message, throwable);
    }

    public void info(String message) {
        info(message, null);
    }

    public void info(String message, Throwable throwable) {
        log(1, message, throwable);
    }

    public void verbose(String message) {
        verbose(message, null);
    }

    public void verbose(String message, Throwable throwable) {
        log(0, message, throwable);
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable throwable) {
        log(2, message, throwable);
    }
}
