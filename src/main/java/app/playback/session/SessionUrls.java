/*
 * Holds the analytics API base and update endpoints, each passed through Logger.toServerUrl before
 * use.
 */
package app.playback.session;

import dash.Logger;

public abstract class SessionUrls {

    static String getApiBaseUrl() {
        return Logger.toServerUrl("https://analytics.example/api/v2/");
    }

    static String getUpdateUrl() {
        return Logger.toServerUrl("https://analytics.example/api/v2/update/");
    }
}
