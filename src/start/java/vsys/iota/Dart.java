package vsys.iota;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The Dart side's part, for the start command and the tests: sends a call on "vsys.iota.main" as Flutter does and keeps the replies. */
public class Dart implements MethodChannel.Result {
    public final List<Object> replies = new ArrayList<>();
    public boolean notImplemented;

    public static Dart call(MainActivity activity, String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        Dart dart = new Dart();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("vsys.iota.main", new MethodCall(method, arguments), dart);
        return dart;
    }

    @Override
    public void success(Object result) {
        replies.add(result);
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
