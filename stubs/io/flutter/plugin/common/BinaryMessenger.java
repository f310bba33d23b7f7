// Stand-in for Flutter's binary messenger: carries a method call that the Dart side sends under a
// channel name to the handler registered there, and hands the handler's reply back.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String name, MethodChannel.MethodCallHandler handler) {
        handlers.put(name, handler);
    }

    /** What the Dart side does: sends a call on a channel; a channel with no handler answers notImplemented. */
    public void send(String name, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(name);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
