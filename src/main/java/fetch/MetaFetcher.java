/*
 * Fetches metadata with an HTTP GET that carries an Accept-Language header, retrying and changing
 * route on failure, and reports the outcome on the thread that called start. One HandlerThread
 * made in the constructor runs every request. start captures the caller's looper for callbacks and
 * posts runRequest to the worker, while stop clears the listener and ends the thread. connect
 * calls itself for each retry and shares retryCount, totalElapsed and two route flags, which
 * decide whether the next attempt uses the engine connection and whether the URL prefix is
 * rewritten.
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

import player.DlSpec;
import vdo.player.util.PlayerUtils;

public final class MetaFetcher{

    public interface Listener {
        void onSuccess(Object tag, int code, String otpInfo, long requestTimeMs, String url, String language);
        void onFailure(Object tag, int code, String error, Throwable throwable, String url, String language);
        void onRetry(Object tag, int code, String url, boolean http2);
    }

    /**
     * Runs every request of this instance and ends only when stop quits it.
     */
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private Context context;
    private Handler callbackHandler;
    private Listener listener = null;
    private Object tag;
    private String url, language;
    /**
     * Retries within one request; attempts stop once it reaches 5, so a request makes at most six
     * attempts.
     */
    private int retryCount = 0;
    private long totalElapsed = 0;
    /**
     * Once set, every later attempt rewrites the URL prefix in connect; start resets neither this
     * flag nor useAlternateRoute, so a later request on this instance keeps the route chosen by
     * earlier failures.
     */
    private boolean forceMetaHost = false;
    /**
     * True opens the connection through the engine from DlSpec.provider; false uses the plain URL
     * connection.
     */
    private boolean useAlternateRoute = true;

    public MetaFetcher(Context context) {
        this.context = context;
        this.workerThread = new HandlerThread("MF");
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper());
    }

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

    private void connect() {
        int statusCode = -1;
        try {

            // ========= CONNECT =========
            final long requestStartTime = System.currentTimeMillis();
            final float retryMultiplier = 1.0f;
            // 12000 ms, used for both timeouts and as the pacing interval between status retries.
            final int reqTimeout = Math.round(12000f * retryMultiplier);

            if(forceMetaHost){
                // The rewrite replaces the stored url field, so it holds for later attempts and is
                // the url that callbacks report.
                url = url.replace("https://dev.media.example/api/meta/", "https://meta.media.example/api/meta/");
            }

            final URL urlObj = new URL(Logger.toServerUrl(url));

            // Every attempt hands the route choice to Logger before the connection is opened.
            Logger.setCronetEnabled(context, useAlternateRoute);

            final HttpURLConnection connection = (HttpURLConnection)(useAlternateRoute ? DlSpec.provider.get(context).getEngine().openConnection(urlObj) : urlObj.openConnection());

            connection.setRequestProperty("vdo-sdk", "Aegis/1.28.6");
            connection.setRequestMethod("GET");
            // start replaces a null language with PlayerUtils.getLanguageCode, so the header
            // carries either the caller's language or that value.
            connection.setRequestProperty("Accept-Language", language);
            connection.setConnectTimeout(reqTimeout);
            connection.setReadTimeout(reqTimeout);

            statusCode = connection.getResponseCode();

            Logger.debug("MF", "resp code " + statusCode);
            if (statusCode == 200) {
                final String metaInfo = readStream(connection.getInputStream());
                try {
                    JSONObject jsonObject = new JSONObject(metaInfo);
                    Logger.debug("MF", "resp: \n" + jsonObject.toString(2));
                } catch (JSONException | NullPointerException e) {
                    Logger.debug("MF", "resp " + metaInfo);
                }
                final long requestTimeMs = System.currentTimeMillis() - requestStartTime;
                totalElapsed += requestTimeMs;
                postSuccess(statusCode, metaInfo, totalElapsed);
            } else {
                Logger.error("MF", "meta failed: " + statusCode);
                if (statusCode >= 400 && statusCode <= 404) {
                    // Statuses 400 to 404 use up every retry and go straight to failure.
                    retryCount = 5;
                }
                // ========= RETRY =========
                final long requestTimeMs = System.currentTimeMillis() - requestStartTime;
                totalElapsed += requestTimeMs;
                // Example: a 302 after 2000 ms sleeps 10000 ms, so attempts start about 12 seconds
                // apart; the sleep is not added to totalElapsed.
                final long wait = Math.max(0, reqTimeout - requestTimeMs);
                if (retryCount < 5 && totalElapsed < 60000) {
                    // leave the alternate route first, on a later failure force the meta host
                    if( (statusCode < 400 || statusCode >= 600)) {
                        if(!useAlternateRoute) forceMetaHost = true;
                        useAlternateRoute = false;
                    }
                    // Here the reported flag is the route the next attempt will use, after any
                    // switch above.
                    postRetry(statusCode, url, useAlternateRoute);
                    retryCount++;
                    Thread.sleep(wait);
                    connect();
                } else {
                    // ========= POST ERRROR =========
                    final String errorStream = readStream(connection.getErrorStream());
                    // The error-stream body becomes the failure message.
                    postFailure(statusCode, errorStream, null);
                    // ========= POST ERROR END =========
                    retryCount = 0;
                }
                // ========= RETRY END =========
            }
            // ========= CONNECT END =========

        } catch (final Exception e) {
            handleError(statusCode, e);
        }
    }

    /**
     * Retries an exception at once, with no sleep and no 60000 ms check, leaving the alternate
     * route first and forcing the meta host next. onRetry is posted before the switch, so it
     * reports the failed attempt's route. Six exceptions in a row end in onFailure with a null
     * message.
     */
    private void handleError(int statusCode, Exception e) {
        // ========= POST EXCEPTION =========
        if (retryCount < 5) {
            postRetry(statusCode, url, useAlternateRoute);
            retryCount++;
            if(!useAlternateRoute) forceMetaHost = true;
            useAlternateRoute = false;
            connect();
            Logger.error("MF", "error: " + e + "\n" + Log.getStackTraceString(e));
            return;
        }
        Logger.error("MF", "error: " + e + "\n" + Log.getStackTraceString(e));
        postFailure(statusCode, null, e);
        // ========= POST EXCEPTION END =========
    }

    /**
     * The notify methods run on the start thread and read tag, url and language under the same
     * lock that start and stop hold.
     */
    private void notifySuccess(final int statusCode, final String body, final long requestTimeMs){
        synchronized (this){
            if(listener != null) listener.onSuccess(tag, statusCode, body, requestTimeMs, url, language);
        }
    }

    private void notifyFailure(int statusCode, String errorMessage, Throwable error){
        synchronized (this) {
            if(listener != null) listener.onFailure(tag, statusCode, errorMessage, error, url, language);
        }
    }

    private void notifyRetry(int statusCode, String url, boolean http2){
        synchronized (this) {
            if(listener != null) listener.onRetry(tag, statusCode, url, http2);
        }
    }

    /**
     * The worker looper is not quit here, so the thread stays available for the next start.
     */
    private void runRequest() {
        try {
            connect();
        } catch (final RuntimeException e) {
            Logger.error("MF", Log.getStackTraceString(e));
            postFailure(-1, null, e);
        }
    }

    private void postSuccess(final int statusCode, final String body, final long requestTimeMs){
        callbackHandler.post(() -> notifySuccess(statusCode, body, requestTimeMs));
    }

    private void postFailure(final int statusCode, final String errorMessage, final Throwable error){
        callbackHandler.post(() -> notifyFailure(statusCode, errorMessage, error));
    }

    private void postRetry(int statusCode, String url, boolean http2){
        callbackHandler.post(() -> notifyRetry(statusCode, url, http2));
    }

    /**
     * Must be called on a thread with a Looper; it resets the retry budget and elapsed time but
     * not the route flags.
     */
    public synchronized void start(String url, String language, Object tag, Listener listener) {
        this.callbackHandler = new Handler(Looper.myLooper());
        this.url = url;
        this.language = language==null? PlayerUtils.getLanguageCode(context) : language;
        this.tag = tag;
        this.listener = listener;
        retryCount = 0;
        totalElapsed = 0;
        workerHandler.post(this::runRequest);
    }

    /**
     * Clearing the listener under the lock stops queued callbacks from reaching it, and quit
     * discards requests not yet started.
     */
    public synchronized void stop(){
        this.listener = null;
        workerThread.quit();
    }

}
