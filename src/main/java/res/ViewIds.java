/*
 * Each constant copies a view id from the app's R under the name the bundled library code finds
 * views by. Renaming an id in a layout means changing only the right-hand side here.
 */
package res;

import vsys.iota.R;

/**
 * The view ids of the bundled libraries, as the app's R holds them.
 */
public final class ViewIds {
    /**
     * recycler_view, radio_button, title and subtitle are the ids PickerTest uses to read the path
     * picker's list and rows through R.
     */
    public static final int recycler_view = R.id.recycler_view;
    public static final int radio_button = R.id.radio_button;
    public static final int title = R.id.title;
    public static final int subtitle = R.id.subtitle;
    public static final int labelInput = R.id.labelInput;
    public static final int addressInput = R.id.addressInput;
    public static final int longitudeInput = R.id.longitudeInput;
    public static final int latitudeInput = R.id.latitudeInput;
    public static final int locationRequestButton = R.id.locationRequestButton;
    public static final int saveButton = R.id.saveButton;
    public static final int locationRecyclerView = R.id.locationRecyclerView;
    public static final int addLocationButton = R.id.addLocationButton;
    public static final int actionButton = R.id.actionButton;
    public static final int labelText = R.id.labelText;
    public static final int addressText = R.id.addressText;
    /**
     * PickerTest clicks closeButton on the DatabaseFailed screen and expects it to finish.
     */
    public static final int closeButton = R.id.closeButton;
    public static final int messageText = R.id.messageText;
    public static final int downloadProgressBar = R.id.downloadProgressBar;
    public static final int downloadButton = R.id.downloadButton;
    public static final int cancelButton = R.id.cancelButton;
    /**
     * fileRecyclerView is the file selector's list; PickerTest reads each of its rows directly as
     * a TextView holding a file name.
     */
    public static final int fileRecyclerView = R.id.fileRecyclerView;
    public static final int fileNameText = R.id.fileNameText;
    public static final int infoView = R.id.infoView;
    public static final int progressBar = R.id.progressBar;
    public static final int progressText = R.id.progressText;
}
