package util;

public class FileSuffix {
    private static long last;

    /**
     * The current time in milliseconds, moved on by one when a name was already made in that
     * millisecond, so each call gives a new suffix.
     */
    public static synchronized String next() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return String.valueOf(last);
    }
}
