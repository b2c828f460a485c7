package records;

/** One stored crash: its stack trace, when it happened, extra data, whether it was handled. */
public class CrashRecord {
    private String stackTrace;
    private String crashTime;
    private String crashData;
    /**
     * false until setHandled is called.
     */
    private boolean handled;
    private String sdkVersion;

    /**
     * setStacktrace and getStackTrace differ in case but use the same field.
     */
    public void setStacktrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Stored as text; getCrashTime returns it unchanged.
     */
    public void setTimestamp(String crashTime) {
        this.crashTime = crashTime;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public void setCrashData(String crashData) {
        this.crashData = crashData;
    }

    public String getCrashData() {
        return crashData;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
