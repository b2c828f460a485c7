package subtitle;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import dash.Logger;

/**
 * One GET on its own thread; the answer comes back on the main thread unless cancelled first.
 * A status outside 2xx is a failure carrying the body as its reason.
 */
public final class HttpRequest {
    public interface Callback {
        void onSuccess(Object tag, int statusCode, String response);

        void onFailure(Object tag, int statusCode, String reason, Throwable t);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public void fetch(String url, Object tag, Callback callback) {
        new Thread(() -> {
            int status = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Logger.toServerUrl(url)).openConnection();
                status = connection.getResponseCode();
                InputStream body = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
                int code = status;
                main.post(() -> {
                    if (!cancelled) {
                        if (code / 100 == 2) {
                            callback.onSuccess(tag, code, text);
                        } else {
                            callback.onFailure(tag, code, text, null);
                        }
                    }
                });
            } catch (IOException e) {
                int code = status;
                main.post(() -> {
                    if (!cancelled) {
                        callback.onFailure(tag, code, e.getMessage(), e);
                    }
                });
            }
        }, "HttpRequest").start();
    }

    public void cancel() {
        cancelled = true;
    }
}
