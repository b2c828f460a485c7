/*
 * Stand-in for Flutter's PlatformViewRegistry (the Flutter embedding is not served): keeps the
 * factories by view type; the host creates a view as the engine does when Dart shows one. Not the
 * real one.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The engine's part: a view of this type with this id. */
    public PlatformView create(Context context, String viewTypeId, int viewId, Object args) {
        return factories.get(viewTypeId).create(context, viewId, args);
    }
}
