/*
 * Stand-in for Flutter's PlatformView (the Flutter embedding is not served). Not the real one.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
