// Stand-in for Flutter's application class (the Flutter engine can't be had here): a plain
// Application.
package platform;

import android.app.Application;

public class BaseApplication extends Application {
}
