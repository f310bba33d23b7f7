// Stand-in for Flutter's binary messenger: carries a method call that the Dart side sends under a
// channel name to the handler registered there, and hands the handler's reply back.
package channel;

import java.util.HashMap;
import java.util.Map;

public class Messenger {
    private final Map<String, CallChannel.Handler> handlers = new HashMap<>();

    void setHandler(String name, CallChannel.Handler handler) {
        handlers.put(name, handler);
    }

    /** What the Dart side does: sends a call on a channel; a channel with no handler answers notImplemented. */
    public void send(String name, ChannelCall call, CallChannel.Reply reply) {
        CallChannel.Handler handler = handlers.get(name);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onCall(call, reply);
        }
    }
}
