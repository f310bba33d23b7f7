package utils;

import callback.PairCallback;

/**
 * Downloads a URL to a file on UpdateDownloader's loop; progress gets the percent and whether the
 * size is known.
 */
public class DownloadHelper {
    public static volatile boolean cancelled;

    public static void download(String link, String path, PairCallback<Integer, Boolean> progress, Runnable onFailure) {
        cancelled = false;
        UpdateDownloader.download(link, path, (percent, size, sizeKnown) -> progress.invoke(percent, sizeKnown),
                onFailure, () -> cancelled);
    }
}
