package cast.framework;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub base for the in-process side of the cast context binder interface, under its descriptor.
 */
public abstract class CastContextStub extends com.google.android.gms.internal.cast.BaseStub implements CastContext {
    protected CastContextStub() {
        super("com.google.android.gms.cast.framework.ICastContext");
    }

    // Returns the local implementation when the binder lives in this process, else a proxy.
    public static CastContext asInterface(IBinder iBinder) {
        // A null binder yields null rather than a proxy, so callers must null-check.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.cast.framework.ICastContext");
        return localInterface instanceof CastContext ? (CastContext) localInterface : new CastContextProxy(iBinder);
    }
}
