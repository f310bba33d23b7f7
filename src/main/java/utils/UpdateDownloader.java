package utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

/**
 * Downloads a URL to a file on a worker thread. Progress reports the percent (100 once the file
 * is complete), the bytes so far and whether the size is known; onFailure runs when the download
 * fails, and a cancelled download stops where it is.
 */
public class UpdateDownloader {
    public static volatile boolean cancelled;

    public interface Progress {
        void invoke(Integer percent, Long size, Boolean sizeKnown);
    }

    public static void start(String url, String file, Progress progress, Runnable onFailure) {
        cancelled = false;
        download(url, file, progress, onFailure, () -> cancelled);
    }

    public static void download(String url, String file, Progress progress, Runnable onFailure, BooleanSupplier isCancelled) {
        new Thread(() -> {
            try {
                URLConnection connection = new URL(url).openConnection();
                long total = connection.getContentLengthLong();
                new File(file).getParentFile().mkdirs();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    progress.invoke(0, 0L, total > 0);
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled.getAsBoolean()) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // 100 is kept for the end, once the file is closed.
                        progress.invoke(total > 0 ? (int) Math.min(99, done * 100 / total) : 0, done, total > 0);
                    }
                }
                progress.invoke(100, done, true);
            } catch (IOException e) {
                onFailure.run();
            }
        }).start();
    }
}
