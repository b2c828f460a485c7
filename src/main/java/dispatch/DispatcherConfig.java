package dispatch;

import android.os.Handler;

/** Which handler's thread the UI callbacks run on, and the callbacks. */
public class DispatcherConfig {
    private final Handler handler;
    private final UiCallbacks callbacks;

    /**
     * Both kept as given; neither a null handler nor null callbacks is rejected.
     */
    public DispatcherConfig(Handler handler, UiCallbacks callbacks) {
        this.handler = handler;
        this.callbacks = callbacks;
    }

    public Handler getHandler() {
        return handler;
    }

    public UiCallbacks getCallbacks() {
        return callbacks;
    }
}
