/*
 * Starts a new thread for each task; nothing pools, joins or cancels it.
 */
package util;

public class TaskRunner {

    public static void runInBackground(Runnable task) {
        new Thread(task).start();
    }
}
