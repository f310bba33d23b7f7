/*
 * Posts the runnable to the main looper's queue, so it runs later, even when called from the main
 * thread.
 */
package util;

import android.os.Handler;
import android.os.Looper;

public class MainThread {

    public static void run(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
