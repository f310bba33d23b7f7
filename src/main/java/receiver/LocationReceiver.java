/*
 * A ResultReceiver whose onReceiveResult runs on the given Handler and passes a LocationService
 * result to a LocationPickerDialog through that dialog's static accessors.
 */
package receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import geo.LocationService;
import miveren.hlibs.android.dialog.LocationPickerDialog;

/**
 * Hands the first result of LocationService for each request to LocationPickerDialog.
 */
public class LocationReceiver extends ResultReceiver {
    private final LocationPickerDialog dialog;

    public LocationReceiver(LocationPickerDialog dialog, Handler handler) {
        super(handler);
        this.dialog = dialog;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // While the dialog's locating flag is set, results are dropped. The flag is set before
        // handOn, so only the first of several results gets through, whatever the result code.
        if (LocationPickerDialog.isLocating(dialog)) {
            return;
        }
        LocationPickerDialog.setLocating(dialog, true);
        LocationService.handOn(resultData, LocationPickerDialog.getLocationResult(dialog));
    }
}
