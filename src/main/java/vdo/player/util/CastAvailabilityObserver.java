package vdo.player.util;

import android.content.Context;

import androidx.lifecycle.LiveData;

import java.lang.ref.WeakReference;

/** Whether this device can cast, given to observers while they are active. */
public class CastAvailabilityObserver extends LiveData<Boolean> {
    /**
     * Held weakly so this LiveData does not keep an activity alive.
     */
    private final WeakReference<Context> contextRef;

    public CastAvailabilityObserver(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected void onActive() {
        Context context = contextRef.get();
        // Checked again each time an observer becomes active. A context that has been collected
        // reports false.
        setValue(context != null && PlayerUtils.INSTANCE.isPlaybackSupported(context));
    }
}
