package orientation;

import android.content.Context;
import android.view.OrientationEventListener;

/** Watches the device turn and has the control view check its theme again on each turn. */
public class OrientationHelper extends OrientationEventListener {
    private Listener listener;
    private int lastOrientation = ORIENTATION_UNKNOWN;

    public interface Listener {
        void onPrimaryColorMissing();
    }

    public OrientationHelper(Context context) {
        super(context);
    }

    public void start(Listener listener) {
        this.listener = listener;
        enable();
    }

    /**
     * Clears the listener after disabling, so any late callback does nothing.
     */
    public void stop() {
        disable();
        listener = null;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 1, and 350 gives 4 % 4 = 0.
        int quarter = orientation == ORIENTATION_UNKNOWN ? ORIENTATION_UNKNOWN : ((orientation + 45) / 90) % 4;
        // Fires once per change of quarter, not once per sensor reading; UNKNOWN counts as a state
        // of its own.
        if (quarter != lastOrientation && listener != null) {
            lastOrientation = quarter;
            listener.onPrimaryColorMissing();
        }
    }
}
