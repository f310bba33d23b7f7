/*
 * Reads and writes JSON objects as UTF-8 files named name plus ".json" under the folder prefix
 * from StorageHelper, so a saved storage choice moves every file. getFilePath joins by plain
 * concatenation, so it relies on the prefix ending in "/" as the getPaths entries do.
 */
package storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's files, kept in the storage that StorageHelper has chosen.
 */
public class AppStorage {
    private final Context context;

    public AppStorage(Context context) {
        this.context = context;
    }

    public String getFilePath(String fileName) {
        return StorageHelper.getPrefix(context) + fileName;
    }

    /**
     * The object stored under name, or an empty one when none is stored.
     */
    public JSONObject readJsonObject(String name) {
        // A missing file, a read error and bad JSON all give an empty object, so a first run and a
        // damaged file look the same.
        File file = new File(getFilePath(name + ".json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    public void writeJsonObject(String name, JSONObject obj) {
        File file = new File(getFilePath(name + ".json"));
        try {
            // The chosen storage's folder may not exist yet. mkdirs' result is ignored; if it
            // fails, Files.write throws IOException.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), obj.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Unlike reads, a failed write is thrown, as an unchecked exception.
            throw new IllegalStateException("Can't write " + file, e);
        }
    }
}
