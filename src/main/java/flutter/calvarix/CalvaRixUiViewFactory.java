/*
 * Creates one player platform view per Flutter view id and passes it the shared messenger, the
 * creation args as a map, and the activity last given to setActivity.
 */
package flutter.calvarix;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class CalvaRixUiViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private Activity activity;

    CalvaRixUiViewFactory(BinaryMessenger messenger, View containerView) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    /**
     * Call this before create, because each new view reads the activity's base context in its
     * constructor.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        final Map params = (Map) args;
        return new CalvaRixUiPlatformView(context, viewId, this.messenger, params, this.activity);
    }
}
