/*
 * Transport contract: post a session JSON string to a URL, optionally with a callback, then close.
 */
package app.playback.session;

import java.net.MalformedURLException;

interface SessionClient {
    void send(String url, String json) throws MalformedURLException;
    void sendWithCallback(String url, String json, final SessionFactory.SessionCallback callback) throws MalformedURLException;
    void close();
}
