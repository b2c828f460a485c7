/*
 * Stand-in for Flutter's StandardMessageCodec (the Flutter embedding is not served): the stand-in
 * channels hand Java objects through as this codec delivers them. Not the real one.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
