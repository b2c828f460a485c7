/*
 * Process-wide registry of analytics sessions keyed by collection id and offline flag. The
 * singleton uses double-checked locking on a volatile field, and the concurrent map lets callers
 * skip locking. createSession stores what the factory returns, or returns null and stores nothing
 * when the factory throws. removeSession closes a session and drops every key with its collection
 * id, offline or online.
 */
package app.playback.session;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import dash.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlaybackSessionManager {
    private static volatile PlaybackSessionManager instance;
    ConcurrentHashMap sessions = new ConcurrentHashMap<>();

    private PlaybackSessionManager() {
    }

    public static PlaybackSessionManager getInstance() {
        if (instance == null) {
            synchronized (PlaybackSessionManager.class) {
                if (instance == null) {
                    instance = new PlaybackSessionManager();
                }
            }
        }
        return instance;
    }

    public AnalyticsSession createSession(Context context, String trackCollection, String user, String service, boolean isOffline, String upDlUrl, boolean isOneTime) {
        AnalyticsSession session = null;
        try {
            session = SessionFactory.createPlayer(context, trackCollection, service, user, !isOffline, SessionFactory.getViewerId(context), upDlUrl, isOneTime);
            // A new session under an existing key replaces the old map entry.
            Pair<String, Boolean> key = new Pair<>(trackCollection, isOffline);
            sessions.put(key, session);
        } catch (AnalyticsSession.SessionException e) {
            Logger.error("PSManager", Log.getStackTraceString(e));
        }
        return session;
    }

    public AnalyticsSession getSession(String collId, boolean isOffline) {
        Pair<String, Boolean> key = new Pair<>(collId, isOffline);
        if (sessions.containsKey(key)) {
            return (AnalyticsSession) sessions.get(key);
        }
        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void removeSession(AnalyticsSession session) {
        String collId = session.mediaId;
        session.close();

        // ConcurrentHashMap allows removal while its key set is iterated, so both the offline and
        // online keys for the collection can go in one pass.
        for(Pair<String,Boolean> key : (Set<Pair<String,Boolean>>)sessions.keySet()  ){ 
            if (key.first.equals(collId)) {
                sessions.remove(key);
            }
        }
    }
}
