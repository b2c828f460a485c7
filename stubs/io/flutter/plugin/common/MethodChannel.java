/*
 * Stand-in for Flutter's MethodChannel (the Flutter embedding is not served): a named channel on
 * the stand-in BinaryMessenger. Not the real one.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    /** Sends a call to the Dart side, which the stand-in records. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sent.add(new Object[]{name + " " + method, arguments});
    }
}
