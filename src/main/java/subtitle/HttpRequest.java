package subtitle;

import fetch.DataFetcher;

/**
 * One GET through the SDK's {@link DataFetcher}; the answer comes back on the calling thread's
 * looper unless cancelled first. A failure carries the error body as its reason.
 */
public final class HttpRequest {
    public interface Callback {
        void onSuccess(Object tag, int statusCode, String response);

        void onFailure(Object tag, int statusCode, String reason, Throwable t);
    }

    /**
     * Written by cancel() on any thread and read inside the listener callbacks, so volatile keeps
     * the new value visible there.
     */
    private volatile boolean cancelled;

    public void fetch(String url, Object tag, Callback callback) {
        // DataFetcher keeps its context without reading it; a Cast player has none to give.
        new DataFetcher(null).start(url, DataFetcher.HttpMethod.GET, tag, new DataFetcher.Listener() {
            @Override
            public void onRetry(Object tag, int statusCode, String url) {}

            @Override
            public void onSuccess(Object tag, int statusCode, String body, long roundTripTimeMs, String url) {
                // A cancelled request still runs to completion; only its result is dropped, and
                // the callback hears nothing at all.
                if (!cancelled) {
                    callback.onSuccess(tag, statusCode, body);
                }
            }

            @Override
            public void onFailure(Object tag, int statusCode, String message, Throwable error, String url) {
                if (!cancelled) {
                    callback.onFailure(tag, statusCode, message, error);
                }
            }
        });
    }

    /**
     * Cancelling is one-way. Nothing resets the flag, so a later fetch on this instance also
     * reports nothing.
     */
    public void cancel() {
        cancelled = true;
    }
}
