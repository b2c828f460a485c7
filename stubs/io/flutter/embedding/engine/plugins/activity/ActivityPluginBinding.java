/*
 * Stand-in for Flutter's ActivityPluginBinding (the Flutter embedding is not served). Not the
 * real one.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
