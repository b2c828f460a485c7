package dispatch;

/** What a long task reports to the UI. */
public interface UiCallbacks {
    void onCompleted();

    /**
     * Hands over the throwable itself, so the UI can tell failures apart.
     */
    void onError(Throwable error);

    void onProgress(double progress);

    void onStatus(int code);
}
