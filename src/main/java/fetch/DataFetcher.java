/*
 * Performs one HTTP request per start call on a fresh background HandlerThread and reports the
 * outcome to a Listener on the thread that called start. start stores the request fields and posts
 * runRequest to the worker. connect opens the connection and either reads a 200 body or chooses
 * between a retry and a failure, calling itself again for each retry. Results are posted back
 * through the handler captured in start, and the synchronized notify methods pass them to the
 * listener. retryCount and totalElapsed are shared by all nested attempts of one request and reset
 * by start.
 */
package fetch;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dash.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataFetcher {

    /**
     * Request verbs; value is the exact string handed to setRequestMethod.
     */
    public enum HttpMethod {
        POST("POST"), GET("GET");

        private final String value;

        HttpMethod(final String value) {
            this.value = value;
        }
    }

    /**
     * Receives a request's outcome on the thread that called start; tag and url echo what start
     * was given.
     */
    public interface Listener {
        void onRetry(Object tag, int statusCode, String url);
        void onSuccess(Object tag, int statusCode, String otpInfo, long roundTripTimeMs, String url);
        void onFailure(Object tag, int statusCode, String message, Throwable error, String url);
    }

    private final Context context;
    private Handler handler;
    private Listener listener = null;
    private Object tag;
    private String url;
    private HttpMethod method;
    /**
     * Retries used so far in this request; both connect and handleError stop retrying once it
     * reaches 2, so a request makes at most three attempts.
     */
    private int retryCount = 0;
    /**
     * Sum of the measured time of each attempt, not counting the sleeps between retries; it caps
     * status retries at 60000 ms and is the time onSuccess reports.
     */
    private long totalElapsed = 0;

    public DataFetcher(Context context) {
        this.context = context;
    }

    /**
     * Reads the stream as text in the platform default charset and joins lines without their line
     * breaks, so a multi-line body arrives as one line.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Runs one attempt and, on a retryable outcome, calls itself again on the same worker thread
     * after a pause, so every attempt of a request is a nested call.
     */
    private void connect() {
        int statusCode = -1;
        try {

            // ========= CONNECT =========
            final long requestStartTime=System.currentTimeMillis();
            final float retryMultiplier = 1.0f;
            // With the multiplier at 1.0 this is 30000 ms, used for both timeouts and as the
            // pacing interval between status retries.
            final int reqTimeout = Math.round(30000f * retryMultiplier);
            // The stored url passes through Logger.toServerUrl before it is opened, while
            // callbacks still report the stored value.
            final URL urlObj = new URL(Logger.toServerUrl(url));
            final HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestProperty("vdo-sdk", "Aegis/1.28.6");
            connection.setRequestMethod(method.value);
            // A server that connects but never answers times out like one that doesn't connect.
            connection.setConnectTimeout(reqTimeout);
            connection.setReadTimeout(reqTimeout);

            // getResponseCode sends the request and blocks until a status arrives or a timeout
            // throws; a throw lands in the catch below with statusCode still -1.
            statusCode = connection.getResponseCode();
            Logger.debug("DF", "resp code " + statusCode);
            if (statusCode == 200) {
                final String rawOtpInfo = readStream(connection.getInputStream());
                try {
                    // Parsing only serves pretty-printed logging; a body that isn't a JSON object
                    // is logged raw and is delivered unchanged either way.
                    JSONObject jsonObject = new JSONObject(rawOtpInfo);
                    Logger.debug("DF", "resp: \n" + jsonObject.toString(2));
                } catch (JSONException | NullPointerException e) {
                    Logger.debug("DF", "resp " + rawOtpInfo);
                }
                final long requestTimeMs = System.currentTimeMillis() - requestStartTime;
                totalElapsed += requestTimeMs;
                // Reports totalElapsed, the sum over every attempt of this request, not just this
                // one.
                postSuccess(statusCode, rawOtpInfo, totalElapsed);
            } else {
                Logger.error("DF", "Data failed: " + statusCode);
                // Statuses 400 to 404 use up the retry budget at once and go straight to failure;
                // other non-200 statuses, including 405 and up, are retried.
                if (statusCode >= 400 && statusCode <= 404) {
                    retryCount = 2;
                }
                // ========= RETRY =========
                final long requestTimeMs = System.currentTimeMillis() - requestStartTime;
                totalElapsed += requestTimeMs;
                // Pads each attempt to a full timeout interval: a failure after 1200 ms with the
                // 30000 ms timeout sleeps 28800 ms before the next try.
                final long wait = Math.max(0, reqTimeout - requestTimeMs);
                // Example: with 500 responses taking 1000 ms each, the first two retry (retryCount
                // 0, then 1), and the third, at totalElapsed 3000 and retryCount 2, is reported as
                // a failure.
                if (retryCount < 2 && totalElapsed < 60000) {
                    // onRetry is posted before the sleep, so the listener hears of the retry at
                    // once rather than when the next attempt begins.
                    postRetry(statusCode, url);
                    retryCount++;
                    Thread.sleep(wait);
                    connect();
                } else {
                    // ========= POST ERROR =========
                    final String errorStream = readStream(connection.getErrorStream());
                    postFailure(statusCode, errorStream, null);
                    retryCount = 0;
                    // ========= POST ERROR END =========
                }
                // ========= RETRY END =========
            }
            // ========= CONNECT END =========

        } catch (final Exception e) {
            // Catches timeouts, I/O errors and an interrupted sleep; statusCode is -1 if no status
            // was received.
            handleError(statusCode, e);
        }
    }

    /**
     * Retries an exception at once, with no sleep and no totalElapsed check, until two retries are
     * used, then reports it as a failure with no message. The nested connect runs before the log
     * line, so later attempts log first.
     */
    private void handleError(int statusCode, Exception e) {
        // ========= POST EXCEPTION =========
        if (retryCount < 2) {
            postRetry(statusCode, url);
            retryCount++;
            connect();
            Logger.error("DF", "error: " + e + "\n" + Log.getStackTraceString(e));
            return;
        }
        Logger.error("DF", "error: " + e + "\n" + Log.getStackTraceString(e));
        postFailure(statusCode, null, e);
        // ========= POST EXCEPTION END =========
    }

    /**
     * The notify methods run on the start thread and read listener and tag under the same lock
     * that start holds while setting them.
     */
    private void notifyRetry(final int statusCode, final String url) {
        synchronized (this) {
            if (listener != null) {
                listener.onRetry(tag, statusCode, url);
            }
        }
    }

    private void notifySuccess(final int statusCode, final String body, final long requestTimeMs) {
        synchronized (this) {
            if (listener != null) {
                listener.onSuccess(tag, statusCode, body, requestTimeMs, url);
            }
        }
    }

    private void notifyFailure(int statusCode, String errorMessage, Throwable error) {
        synchronized (this) {
            if (listener != null) {
                listener.onFailure(tag, statusCode, errorMessage, error, url);
            }
        }
    }

    /**
     * Worker-thread entry point; a runtime exception escaping connect is reported as a failure
     * with status -1.
     */
    private void runRequest() {
        try {
            connect();
        } catch (final RuntimeException e) {
            Logger.error("DF", Log.getStackTraceString(e));
            postFailure(-1, null, e);
        } finally {
            // The request's worker thread ends with it.
            Looper.myLooper().quitSafely();
        }
    }

    /**
     * The post methods hand results from the worker thread to the start thread's looper; their
     * arguments are captured when posted.
     */
    private void postRetry(final int statusCode, final String url) {
        handler.post(() -> notifyRetry(statusCode, url));
    }

    private void postSuccess(final int statusCode, final String body, final long requestTimeMs){
        handler.post(() -> notifySuccess(statusCode, body, requestTimeMs));
    }

    private void postFailure(final int statusCode, final String errorMessage, final Throwable error){
        handler.post(() -> notifyFailure(statusCode, errorMessage, error));
    }

    /**
     * Must be called on a thread with a Looper, because every callback is posted to it and runs
     * there.
     */
    public synchronized void start(String url, HttpMethod method, Object tag, Listener listener) {
        this.handler = new Handler(Looper.myLooper());
        this.url = url;
        this.method = method;
        this.tag = tag;
        this.listener = listener;
        // Each request starts with a full set of retries and no elapsed time, and runs on a
        // HandlerThread of its own.
        retryCount = 0;
        totalElapsed = 0;
        HandlerThread workerThread = new HandlerThread("DF");
        workerThread.start();
        new Handler(workerThread.getLooper()).post(this::runRequest);
    }
}
