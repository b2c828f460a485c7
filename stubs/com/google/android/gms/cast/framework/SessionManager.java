/*
 * Stand-in for the Google Cast SDK's SessionManager (play-services-cast-framework is not served):
 * the members the SDK calls, and startSession, which the real route dialog reaches when a viewer
 * picks a device. Not the real Cast framework.
 */
package com.google.android.gms.cast.framework;

import android.content.Intent;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    SessionManager() {}

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        // The type argument is ignored, so every listener gets CastSession events; the real
        // manager filters by it.
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove((SessionManagerListener<CastSession>) listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Connects to the receiver named by the intent's {@link Intent#EXTRA_TITLE}. */
    public void startSession(Intent intent) {
        String name = intent.getStringExtra(Intent.EXTRA_TITLE);
        CastSession session = new CastSession(UUID.randomUUID().toString(), new CastDevice(name != null ? name : "Receiver"));
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        current = session;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(session, session.getSessionId());
        }
        notifyCastState(CastState.CONNECTED);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnding(session);
        }
        if (stopCasting) {
            session.getRemoteMediaClient().stop();
        }
        session.connected = false;
        current = null;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
        notifyCastState(CastState.NOT_CONNECTED);
    }

    private void notifyCastState(int state) {
        for (CastStateListener listener : castStateListeners) {
            listener.onCastStateChanged(state);
        }
    }
}
