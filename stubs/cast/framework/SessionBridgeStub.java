/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): the calls
 * of the session bridge that SessionRouteBridge answers.
 * Not the real Cast framework.
 */
package cast.framework;

import com.google.android.gms.dynamic.IObjectWrapper;

abstract class SessionBridgeStub {
    public abstract IObjectWrapper getSession(String id);

    public abstract String getName();

    public abstract boolean isResumable();
}
