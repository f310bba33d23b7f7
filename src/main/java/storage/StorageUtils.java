package storage;

import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class StorageUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The bytes of every file under path, or of the file itself.
     */
    public static long getTotalSize(File path) {
        File[] children = path.listFiles();
        if (children == null) {
            return path.length();
        }
        long total = 0;
        for (File child : children) {
            total += getTotalSize(child);
        }
        return total;
    }

    /**
     * The bytes free for the app on the file system that holds path.
     */
    public static long getFreeSpace(File path) {
        return new StatFs(path.getPath()).getAvailableBytes();
    }

    public static String formatSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(value) + " " + UNITS[unit];
    }
}
