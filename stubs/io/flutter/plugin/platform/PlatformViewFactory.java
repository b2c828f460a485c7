/*
 * Stand-in for Flutter's PlatformViewFactory (the Flutter embedding is not served). Not the real
 * one.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * The codec is ignored here; Flutter keeps it.
     */
    protected PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
