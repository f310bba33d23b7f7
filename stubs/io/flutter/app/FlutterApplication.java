// Stand-in for Flutter's application class (the Flutter engine can't be had here): a plain
// Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
