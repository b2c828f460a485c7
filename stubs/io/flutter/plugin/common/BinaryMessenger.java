/*
 * Stand-in for the Flutter engine's BinaryMessenger (the Flutter embedding is not served): the
 * channel registry of a plain Java host. Channels are keyed by name and hand Java objects straight
 * through, as StandardMessageCodec delivers them (HashMap, ArrayList, Integer, Double, String,
 * Boolean). The host's "Dart side" calls invokeMethod/listen and reads what the plugin sent back.
 * Not the real Flutter engine.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** A reply to one call: the value, an error, "notImplemented", or none yet. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }

    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    /** What the plugin sent, in order: "channel method" with its arguments. */
    public final List<Object[]> sent = new ArrayList<>();

    /** The Dart side's call; a handler's exception becomes an error reply, as in the engine. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // Details are dropped here; Flutter also sends the exception's stack trace as the
            // error details.
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** The Dart side listens to an event channel; its events are recorded in sent. */
    public void listen(String channel, Object arguments) {
        streamHandlers.get(channel).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                sent.add(new Object[]{channel + " event", event});
            }

            @Override
            public void error(String code, String message, Object details) {
                sent.add(new Object[]{channel + " error", code + ": " + message});
            }

            @Override
            public void endOfStream() {}
        });
    }
}
