package cast.framework;

import android.os.IInterface;

/**
 * Listener exposing the current state and receiving int state changes.
 */
public interface CastStateListener extends IInterface {
    remote.RemoteObject getState();

    void onStateChanged(int i);
}
