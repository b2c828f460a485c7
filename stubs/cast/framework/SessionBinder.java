/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): named by
 * CastContext, which hands it over as a binder; it has no members of its own.
 * Not the real Cast framework.
 */
package cast.framework;

import android.os.IInterface;

public interface SessionBinder extends IInterface {
}
