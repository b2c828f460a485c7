package cast.framework;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub base for the in-process side of the cast session binder interface.
 */
public abstract class CastSessionStub extends com.google.android.gms.internal.cast.BaseStub implements CastSession {
    protected CastSessionStub() {
        super("com.google.android.gms.cast.framework.ICastSession");
    }

    // Returns the local implementation when the binder lives in this process, else a proxy.
    public static CastSession asInterface(IBinder iBinder) {
        // A null binder yields null rather than a proxy, so callers must null-check.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.cast.framework.ICastSession");
        return localInterface instanceof CastSession ? (CastSession) localInterface : new CastSessionProxy(iBinder);
    }
}
