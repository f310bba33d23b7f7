/*
 * Each constant copies a string id from the app's R under the name the bundled library code uses.
 */
package res;

import vsys.iota.R;

/**
 * The strings of the bundled libraries, as the app's R holds them.
 */
public final class StringIds {
    public static final int primary_storage = R.string.primary_storage;
    public static final int storage = R.string.storage;
    public static final int progressTitle = R.string.progressTitle;
    public static final int progressMessage = R.string.progressMessage;
    public static final int getLocationLabel = R.string.getLocationLabel;
    public static final int enableLocationLabel = R.string.enableLocationLabel;
    /**
     * This title is a string id; ViewIds has its own title constant with the same name, which is a
     * view id.
     */
    public static final int title = R.string.title;
    public static final int appTitle = R.string.appTitle;
    public static final int retry = R.string.retry;
    public static final int downloadFailed = R.string.downloadFailed;
}
