/*
 * Stand-in for the Google Cast SDK's Session (play-services-cast-framework is not served): the
 * members the SDK calls. Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String sessionId;
    boolean connected = true;

    protected Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }
}
