/*
 * Collects a label, address, longitude and latitude for one custom location and saves it into the
 * JSON object stored under "custom_locations", keyed by label. onCreate prefills the fields from
 * the launching intent. The location button runs requestLocation, which shows a spinner and starts
 * LocationService with an AddLocationReceiver; the answer comes back through locationResult, which
 * fills the fields. The save button runs saveLocation, which writes storage, sets RESULT_OK and
 * closes the activity. The static accessors give outside code the locating flag and the callback.
 */
package miveren.hlibs.android.dialog;

import receiver.AddLocationReceiver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import app.picker.DialogActivity;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

import geo.LocationResult;
import geo.LocationService;

import json.JsonUtils;

import storage.AppStorage;

public class AddCustomLocationDialog extends DialogActivity {

    private View locationButton;
    private Location lastLocation;
    private LocationResult locationResult;
    /**
     * Created by requestLocation and dismissed by locationResult, so the callback relies on a
     * request having started first.
     */
    private ProgressDialog progressDialog;
    /**
     * Reset to false at each request; otherwise it changes only through setLocating.
     */
    private boolean locating;

    // Static accessors for the locating state and the location result
    public static boolean isLocating(AddCustomLocationDialog dialog) {
        return dialog.locating;
    }

    public static boolean setLocating(AddCustomLocationDialog dialog, boolean locating) {
        dialog.locating = locating;
        return locating;
    }

    public static LocationResult getLocationResult(AddCustomLocationDialog dialog) {
        return dialog.locationResult;
    }

    /**
     * The Handler is made on the UI thread that runs the click, so it is bound to the main looper.
     * The receiver and lastLocation go to the service as intent extras.
     */
    private void requestLocation(View button) {
        progressDialog = ProgressDialog.show(this,  this.getString(StringIds.progressTitle),
                this.getString(StringIds.progressMessage), true);
        progressDialog.show();
        locating = false;
        AddLocationReceiver LR = new AddLocationReceiver(this, new Handler());
        Intent service_intent = new Intent(this,LocationService.class);
        service_intent.putExtra("sample.libs.services.RECEIVER",LR);
        service_intent.putExtra("sample.libs.services.LOCATION_DATA_EXTRA", lastLocation);
        this.startService(service_intent);
    }

    /**
     * Fields are saved as raw text without checks, so the coordinates are stored as strings.
     * Entries are keyed by the label as typed at save time: a new label that already exists is
     * refused, while in edit mode the entry under that label is replaced.
     */
    private void saveLocation(boolean isEdit, View saveButton) {
        AppStorage appStorage = new AppStorage(this);
        String label = ((EditText) this.findViewById(ViewIds.labelInput)).getText().toString();
        String address = ((EditText) this.findViewById(ViewIds.addressInput)).getText().toString();
        String lon = ((EditText) this.findViewById(ViewIds.longitudeInput)).getText().toString();
        String lat = ((EditText) this.findViewById(ViewIds.latitudeInput)).getText().toString();
        JSONObject obj = new JSONObject();
        JSONObject allLocation = appStorage.readJsonObject("custom_locations");
        if (allLocation.has(label) && !isEdit) {
            ((EditText) this.findViewById(ViewIds.labelInput)).setError("Label: " + label + " existed!");
            return;
        }
        if (allLocation.has(label)) {
            allLocation.remove(label);
        }
        try {
            obj.put("address", address);
            obj.put("longitude", lon);
            obj.put("latitude", lat);
            allLocation.put(label, obj);
        } catch (JSONException ignored) {
        }
        appStorage.writeJsonObject("custom_locations", allLocation);
        Intent data = new Intent();
        // Only an edit returns data: "_data" holds the saved fields plus the label as a JSON
        // string. A new location returns an empty intent.
        if (isEdit) data.putExtra("_data", JsonUtils.withValue(obj, "label", label).toString());
        this.setResult(RESULT_OK, data);
        this.finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.addLocationLayout);
        locationButton = this.findViewById(ViewIds.locationRequestButton);
        // The spinner is dismissed before the null check, so it closes even when no position was
        // found.
        locationResult = (location, found) -> {
            progressDialog.dismiss();
            if (location == null) return;
            ((EditText) this.findViewById(ViewIds.addressInput)).setText(found);
            ((EditText) this.findViewById(ViewIds.longitudeInput)).setText(String.valueOf(location.getLongitude()));
            ((EditText) this.findViewById(ViewIds.latitudeInput)).setText(String.valueOf(location.getLatitude()));
        };
        Intent intent = this.getIntent();
        String lonLat = null, address = null, label = null, isEdit = null;
        if (intent != null) {
            lonLat = intent.getStringExtra("_geo");
            address = intent.getStringExtra("_add");
            label = intent.getStringExtra("_name");
            isEdit = intent.getStringExtra("_edit");
            // "_geo" is read as longitude then latitude, e.g. "13.4,52.5" puts 13.4 in longitude
            // and 52.5 in latitude.
            if (lonLat != null && lonLat.contains(",")) {
                String[] splitLonLat = lonLat.split(",");
                ((EditText) this.findViewById(ViewIds.longitudeInput)).setText(splitLonLat[0]);
                ((EditText) this.findViewById(ViewIds.latitudeInput)).setText(splitLonLat[1]);
            }
            if (address != null) ((EditText) this.findViewById(ViewIds.addressInput)).setText(address);
            if (label != null) ((EditText) this.findViewById(ViewIds.labelInput)).setText(label);
        }
        locationButton.setOnClickListener(this::requestLocation);

        // Any non-null "_edit" value, even an empty one, turns on edit mode; the flag is final so
        // the lambda can capture it.
        final boolean finalIsEdit = isEdit != null;
        this.findViewById(ViewIds.saveButton).setOnClickListener((v) -> saveLocation(finalIsEdit, v));
    }

}
