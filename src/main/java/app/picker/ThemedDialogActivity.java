/*
 * AppCompat activity that loads native code through NativeLoader when the class initialises, and
 * sizes its window to full width and content height after each setContentView.
 */
package app.picker;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import bootstrap.NativeLoader;

public class ThemedDialogActivity extends AppCompatActivity {

    static {
        NativeLoader.load();
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
