/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): a session
 * that SessionRouteBridge hands on as a remote object.
 * Not the real Cast framework.
 */
package cast.framework;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface SessionInstance {
    IObjectWrapper asRemoteObject();
}
