package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONArray;

/**
 * The storages the app can keep its files in, and the one chosen: the primary one until a choice
 * is saved.
 */
public class StorageHelper {
    private static final String PREFS = "storage";

    /**
     * The app's files folder on each storage, primary first, each ending in "/".
     */
    public static JSONArray getPaths(Context context) {
        JSONArray paths = new JSONArray();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                paths.put(dir.getPath() + "/");
            }
        }
        return paths;
    }

    public static String getPrefix(Context context) {
        String saved = prefs(context).getString("path", null);
        return saved != null ? saved : getPaths(context).optString(0);
    }

    public static int getPrefixIndex(Context context) {
        return prefs(context).getInt("index", 0);
    }

    public static void savePath(Context context, String path, int index) {
        prefs(context).edit().putString("path", path).putInt("index", index).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
