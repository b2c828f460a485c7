/*
 * Adapter that answers SessionBridgeStub calls by delegating to a SessionFactory. The name and
 * resumability pass straight through, and sessions are returned as remote objects.
 */
package cast.framework;

import com.google.android.gms.dynamic.IObjectWrapper;

final class SessionRouteBridge extends SessionBridgeStub {

    final SessionFactory sessionFactory;

    // The second parameter only selects this constructor and is not used.
    SessionRouteBridge(SessionFactory sessionFactory, AccessTag accessTag) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public final IObjectWrapper getSession(String str) {
        SessionInstance session = this.sessionFactory.getSession(str);
        // When the factory returns no session for the name, null is returned instead of a wrapped
        // object.
        if (session == null) {
            return null;
        }
        return session.asRemoteObject();
    }

    @Override
    public final String getName() {
        return this.sessionFactory.getName();
    }

    @Override
    public final boolean isResumable() {
        return this.sessionFactory.isResumable();
    }
}
