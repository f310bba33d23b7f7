package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON reads that give "" or 0 for a missing value, and writes that need no try.
 */
public class JsonUtils {

    public static String getString(JSONObject obj, String key) {
        return obj.optString(key);
    }

    public static int getInt(JSONObject obj, String key) {
        return obj.optInt(key);
    }

    public static String getStringAt(JSONArray array, int index) {
        return array.optString(index);
    }

    public static void putString(JSONObject obj, String key, String value) {
        withValue(obj, key, value);
    }

    public static void putInt(JSONObject obj, String key, int value) {
        withValue(obj, key, value);
    }

    /**
     * Puts the value into obj and returns obj.
     */
    public static JSONObject withValue(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return obj;
    }
}
