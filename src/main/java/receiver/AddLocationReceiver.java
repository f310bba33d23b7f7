/*
 * A ResultReceiver whose onReceiveResult runs on the given Handler and passes a LocationService
 * result to an AddCustomLocationDialog through that dialog's static accessors.
 */
package receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import geo.LocationService;
import miveren.hlibs.android.dialog.AddCustomLocationDialog;

/**
 * Hands the first result of LocationService for each request to AddCustomLocationDialog.
 */
public class AddLocationReceiver extends ResultReceiver {
    private final AddCustomLocationDialog dialog;

    public AddLocationReceiver(AddCustomLocationDialog dialog, Handler handler) {
        super(handler);
        this.dialog = dialog;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // While the dialog's locating flag is set, results are dropped. The flag is set before
        // handOn, so only the first of several results gets through, and the result code is never
        // checked.
        if (AddCustomLocationDialog.isLocating(dialog)) {
            return;
        }
        AddCustomLocationDialog.setLocating(dialog, true);
        LocationService.handOn(resultData, AddCustomLocationDialog.getLocationResult(dialog));
    }
}
