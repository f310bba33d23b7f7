package storage;

import java.io.File;

public class PathUtils {

    /**
     * The absolute path of a stored path; a trailing "/" is kept.
     */
    public static String resolve(String path) {
        String absolute = new File(path).getAbsolutePath();
        return path.endsWith("/") ? absolute + "/" : absolute;
    }
}
