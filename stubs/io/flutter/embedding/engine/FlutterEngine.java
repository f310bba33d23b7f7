// Stand-in for Flutter's FlutterEngine (the engine can't be had here): h() is its Dart executor,
// whose i() is the messenger that carries the Dart side's method calls.
package io.flutter.embedding.engine;

import channel.Messenger;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor h() {
        return dartExecutor;
    }

    public static class DartExecutor {
        private final Messenger messenger = new Messenger();

        public Messenger i() {
            return messenger;
        }
    }
}
