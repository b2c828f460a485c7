/*
 * Lazily created, process-wide holder of a short random session id. Double-checked locking on a
 * volatile field makes sure only one instance is published.
 */
package app.playback.session;

import java.util.UUID;

public final class SdkSession {
    private static volatile SdkSession instance;
    private String sessionId;

    private SdkSession() {
        sessionId = generateSessionId();
    }

    public static SdkSession getInstance() {
        if (instance == null) {
            synchronized (SdkSession.class) {
                if (instance == null) {
                    instance = new SdkSession();
                }
            }
        }
        return instance;
    }

    private String generateSessionId() {
        if (sessionId != null)
            return sessionId;
        final String uniqueId = UUID.randomUUID().toString();
        // Keeps the second half of a UUID string and drops its dashes: substring(18) of the 36
        // characters leaves 16 hex digits.
        return uniqueId.substring(uniqueId.length() / 2).replace("-", "");
    }

    public String getSessionId() {
        return sessionId;
    }
}
