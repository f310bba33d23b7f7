// Stand-in for Flutter's method channel: registers a handler for the calls that the Dart side
// sends under this channel's name.
package channel;

public class CallChannel {
    private final Messenger messenger;
    private final String name;

    public interface Handler {
        void onCall(ChannelCall call, Reply reply);
    }

    public interface Reply {
        void success(Object result);

        void notImplemented();
    }

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }
}
