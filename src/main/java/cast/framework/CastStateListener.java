/*
 * Binder interface that exposes a state object and takes int state changes.
 */
package cast.framework;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CastStateListener extends IInterface {
    IObjectWrapper getState();

    void onStateChanged(int i);
}
