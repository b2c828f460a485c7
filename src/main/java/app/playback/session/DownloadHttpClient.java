/*
 * Session HTTP client that adds a header marking each connection it configures as a download
 * session.
 */
package app.playback.session;

import java.net.HttpURLConnection;

public class DownloadHttpClient extends HttpSessionClient {
    @Override
    protected void configureConnection(HttpURLConnection c) {
        c.setRequestProperty("Session-Type", "download");
    }
}
