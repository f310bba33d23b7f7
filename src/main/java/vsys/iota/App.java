/*
 * Application class for the Flutter app; it installs MultiDex while the base context is attached,
 * so this runs before onCreate.
 */
package vsys.iota;

import android.content.Context;

import io.flutter.app.FlutterApplication;
import androidx.multidex.MultiDex;

public class App extends FlutterApplication {

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }
}
