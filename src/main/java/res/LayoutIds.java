/*
 * Each constant copies a layout id from the app's R under the name the bundled library code uses,
 * so renaming a layout file only changes the right-hand side here.
 */
package res;

import vsys.iota.R;

/**
 * The layouts of the bundled libraries, as the app's R holds them.
 */
public final class LayoutIds {
    /**
     * The first two names are snake_case and the rest camelCase; callers must use each name
     * exactly as it stands.
     */
    public static final int activity_path_picker = R.layout.activity_path_picker;
    public static final int item_path = R.layout.item_path;
    public static final int addLocationLayout = R.layout.add_location;
    public static final int locationPickerLayout = R.layout.location_picker;
    public static final int locationItemLayout = R.layout.location_item;
    public static final int charactorPickerLayout = R.layout.charactor_picker;
    public static final int databaseFailedLayout = R.layout.database_failed;
    public static final int downloadLayout = R.layout.download;
    public static final int fileSelectorLayout = R.layout.file_selector;
    public static final int fileItemLayout = R.layout.file_item;
    public static final int updateLayout = R.layout.update;
}
