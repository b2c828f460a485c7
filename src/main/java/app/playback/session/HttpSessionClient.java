/*
 * Sends JSON bodies over HTTP on one background HandlerThread. send and sendWithCallback only
 * build the URL and queue a PendingRequest, and handleMessage runs it on that thread. Callback
 * requests go out as PUT, and the response's "session" field is handed to the callback, or null
 * when the request, read or parse fails. Plain sends go out as POST and only log the response.
 * close stops the looper.
 */
package app.playback.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class HttpSessionClient implements SessionClient, Handler.Callback {

    /**
     * Started in the constructor before its looper backs the handler, so all requests run one at a
     * time, in queue order, on this thread.
     */
    private final HandlerThread thread = new HandlerThread("DefaultRH:NetworkThread");
    private final Handler handler;

    HttpSessionClient() {
        thread.start();
        handler = new Handler(this.thread.getLooper(), this);
    }

    private String parseSessionId(String jsonBody) throws JSONException {
        return new JSONObject(jsonBody).getString("session");
    }

    /**
     * Chooses the stream by status text, so 204 reads the input stream and 404 the error stream;
     * lines are joined with no separator, so newlines in the body are dropped.
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder builder = new StringBuilder();
        InputStream stream;
        String codeStr = String.valueOf(connection.getResponseCode());
        if (codeStr.startsWith("2"))
            stream = new BufferedInputStream(connection.getInputStream());
        else
            stream = new BufferedInputStream(connection.getErrorStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        stream.close();
        return builder.toString();
    }

    /**
     * Anything the callback throws is logged here, so it does not escape handleMessage on the
     * network thread.
     */
    private void notifyCallback(String sessionId, SessionFactory.SessionCallback callback) {
        try {
            callback.onResult(sessionId);
        } catch (Exception e) {
            SessionLog.logDebug("DefaultRH", "init callback failure " + Log.getStackTraceString(e));
        }
    }

    /**
     * Writes the payload as a JSON POST, then logs status, message, content type and body; only a
     * failure reading the body is swallowed here, while open, write or status failures reach
     * handleMessage.
     */
    private void sendPatch(URL url, String payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Runs after the method and headers are set but before the output stream is opened, while
        // the request can still be changed.
        configureConnection(connection);
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
        writer.write(payload);
        writer.flush();
        writer.close();
        connection.connect();
        int code = connection.getResponseCode();
        SessionLog.logInfo("DefaultRH", "post response code = " + code);
        SessionLog.logInfo("DefaultRH", "response msg = " + code + " " + connection.getResponseMessage());
        SessionLog.logInfo("DefaultRH", "response content type = " + connection.getContentType());
        try {
            String response = readResponse(connection);
            SessionLog.logInfo("DefaultRH", "response = " + response);
        } catch (IOException e) {
            SessionLog.logDebug("DefaultRH", Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow as sendPatch but with PUT; the body is read and parsed only when a callback is
     * given, and the callback then gets the "session" value.
     */
    private void sendPut(URL url, String payload, SessionFactory.SessionCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", "application/json");
        configureConnection(connection);
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
        writer.write(payload);
        writer.flush();
        writer.close();
        connection.connect();
        int code = connection.getResponseCode();
        SessionLog.logInfo("DefaultRH", "put response code = " + code);
        if (callback != null) {
            SessionLog.logInfo("DefaultRH", "response msg = " + code + " " + connection.getResponseMessage());
            SessionLog.logInfo("DefaultRH", "response content type = " + connection.getContentType());
            String sessionId;
            try {
                String response = readResponse(connection);
                SessionLog.logInfo("DefaultRH", "response = " + response);
                sessionId = parseSessionId(response);
            } catch (IOException | JSONException e) {
                SessionLog.logDebug("DefaultRH", Log.getStackTraceString(e));
                notifyCallback(null, callback);
                // The callback already received null, so returning keeps it from being called a
                // second time.
                return;
            }
            notifyCallback(sessionId, callback);
        }
    }

    @Override
    public void send(String urlString, String payload) throws MalformedURLException {
        URL url = new URL(urlString);
        PendingRequest request = new PendingRequest(url, payload, null);
        // what 2 selects the POST branch in handleMessage.
        handler.obtainMessage(2, request).sendToTarget();
    }

    @Override
    public void sendWithCallback(String urlString, String payload, SessionFactory.SessionCallback callback)
            throws MalformedURLException {
        URL url = new URL(urlString);
        PendingRequest request = new PendingRequest(url, payload, callback);
        handler.obtainMessage(1, request).sendToTarget();
    }

    @Override
    public void close() {
        // quitSafely lets messages already due run before the looper stops; messages sent after it
        // are not delivered.
        thread.quitSafely();
    }

    /**
     * Empty by default; a subclass can override it to set extra request options on each
     * connection.
     */
    protected void configureConnection(HttpURLConnection connection) {
    }

    // what 1: PUT with callback, what 2: POST without callback.
    @Override
    public boolean handleMessage(Message msg) {
        // Returning true marks the message handled; false for an unknown what lets the Handler
        // fall back to its own handleMessage.
        switch (msg.what) {
            case 1:
                PendingRequest putRequest = (PendingRequest) msg.obj;
                try {
                    sendPut(putRequest.url, putRequest.body, putRequest.callback);
                } catch (IOException e) {
                    SessionLog.logDebug("DefaultRH", "put err: " + Log.getStackTraceString(e));
                    // the caller hears that no session id came
                    notifyCallback(null, putRequest.callback);
                }
                return true;
            case 2:
                PendingRequest patchRequest = (PendingRequest) msg.obj;
                try {
                    sendPatch(patchRequest.url, patchRequest.body);
                } catch (IOException e) {
                    SessionLog.logDebug("DefaultRH", "patch err: " + Log.getStackTraceString(e));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Carries the URL, body and optional callback from the caller's thread to the network thread
     * as Message.obj; callback is null for plain sends.
     */
    private static class PendingRequest {
        URL url;
        String body;
        SessionFactory.SessionCallback callback;

        PendingRequest(URL url, String body, SessionFactory.SessionCallback callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }
    }
}
