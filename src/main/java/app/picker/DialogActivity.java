/*
 * Activity whose layout fills the screen width and is only as tall as its content; touches outside
 * the window do not close it.
 */
package app.picker;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DialogActivity extends Activity {

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // setFinishOnTouchOutside exists from API 11; older versions clear the outside-touch flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
    }
}
