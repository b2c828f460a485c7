/*
 * Stand-in for Flutter's MessageCodec (the Flutter embedding is not served). Not the real one.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
