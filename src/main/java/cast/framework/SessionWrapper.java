/*
 * Holds a SessionStore passed in at construction.
 */
package cast.framework;

public class SessionWrapper {

    private final SessionStore sessionStore;

    public SessionWrapper(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }
}
