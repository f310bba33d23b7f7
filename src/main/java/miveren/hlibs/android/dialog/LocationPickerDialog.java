/*
 * Lets the user choose a location, either a custom one stored under "custom_locations" or the
 * device's current position. The choice is returned as "address", "label", "longitude" and
 * "latitude" string extras with RESULT_OK. onCreate sets up the list and the action button and
 * loads the saved entries into a PickerAdapter. Depending on which providers are on, the action
 * button either starts LocationService with a LocationReceiver, answered through locationResult,
 * or opens the system location settings. Returning from any launched activity re-checks the
 * providers, and returning from AddCustomLocationDialog also reloads the list.
 */
package miveren.hlibs.android.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.picker.ThemedDialogActivity;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import storage.AppStorage;

import org.json.JSONException;
import org.json.JSONObject;

import geo.LocationService;
import geo.LocationResult;

import recycler.PickerAdapter;

import json.JsonUtils;

import receiver.LocationReceiver;

public class LocationPickerDialog extends ThemedDialogActivity {

    private RecyclerView recyclerView;
    /**
     * Stays null until a load finds at least one stored entry; later loads refill its items in
     * place.
     */
    private PickerAdapter<JSONObject> locationAdapter;
    private ProgressDialog progressDialog;
    /**
     * Reset to false at each request; otherwise it changes only through setLocating.
     */
    private boolean locating;
    private Button actionButton;
    private Location lastLocation;
    private LocationResult locationResult;

    // Static accessors for the locating state and the location result
    public static boolean isLocating(LocationPickerDialog dialog) {
        return dialog.locating;
    }

    public static boolean setLocating(LocationPickerDialog dialog, boolean locating) {
        dialog.locating = locating;
        return locating;
    }

    public static LocationResult getLocationResult(LocationPickerDialog dialog) {
        return dialog.locationResult;
    }

    private void openAddLocation(View addLocationButton) {
        // 295 is matched in onActivityResult to reload the list. The result code is not checked,
        // so the list reloads even after a cancel.
        startActivityForResult(new Intent(this, AddCustomLocationDialog.class), 295);
    }

    /**
     * Used both for saved entries and for a fresh position. A fresh position has no "label" key,
     * so that extra carries whatever JsonUtils.getString gives for a missing key.
     */
    private void selectLocation(JSONObject location, View button) {
        Intent locationIntent = new Intent();
        locationIntent.putExtra("address", JsonUtils.getString(location, "address"));
        locationIntent.putExtra("label", JsonUtils.getString(location, "label"));
        locationIntent.putExtra("longitude", JsonUtils.getString(location, "longitude"));
        locationIntent.putExtra("latitude", JsonUtils.getString(location, "latitude"));
        setResult(RESULT_OK, locationIntent);
        this.finish();
    }

    private void bindLocationItem(PickerAdapter.Holder holder, List<JSONObject> items, Integer pos) {
        JSONObject location = items.get(pos);
        holder.itemView.setOnClickListener(v -> selectLocation(location, v));
        TextView labelText = holder.itemView.findViewById(ViewIds.labelText);
        labelText.setText(JsonUtils.getString(location, "label"));
        TextView addressText = holder.itemView.findViewById(ViewIds.addressText);
        addressText.setText(JsonUtils.getString(location, "address"));
    }

    /**
     * Removes the entry by its label and writes the whole object back to storage.
     */
    private static void deleteLocation(JSONObject allLocations, AppStorage appStorage, JSONObject item) {
        allLocations.remove(JsonUtils.getString(item, "label"));
        appStorage.writeJsonObject("custom_locations", allLocations);
    }

    private void openLocationSettings(View settingsButton) {
        // Request code 1 is not checked. onActivityResult refreshes the button on any return, so
        // switching location on in settings brings back the get-location action.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
    }

    private void requestLocation(View button) {
        progressDialog = ProgressDialog.show(this, this.getString(StringIds.progressTitle),
                this.getString(StringIds.progressMessage), true);
        progressDialog.show();
        locating = false;
        LocationReceiver LR = new LocationReceiver(this, new Handler());
        Intent service_intent = new Intent(this, LocationService.class);
        service_intent.putExtra("sample.libs.services.RECEIVER", LR);
        service_intent.putExtra("sample.libs.services.LOCATION_DATA_EXTRA", lastLocation);
        this.startService(service_intent);
    }

    /**
     * Each stored entry gets its key copied in as "label", e.g. {"Home":{"address":"Main St"}}
     * yields the item {"address":"Main St","label":"Home"}. The label is added only in memory;
     * nothing is written back here.
     */
    public void loadCustomLocations() {
        List<JSONObject> items = new ArrayList<>();
        AppStorage appStorage = new AppStorage(this);
        JSONObject allLocations = appStorage.readJsonObject("custom_locations");
        if (locationAdapter == null) {
            // With nothing stored on the first call, no adapter is created or attached, so the
            // list stays empty until a later call finds entries.
            if (allLocations.length() <= 0) return;
            for (int i = 0; i < allLocations.names().length(); i++) {
                try {
                    String label = allLocations.names().get(i).toString();
                    JSONObject location = allLocations.getJSONObject(label);
                    location.put("label", label);
                    items.add(location);
                } catch (JSONException ignored) {
                }
            }
            // The delete callback rereads storage each time, so it removes from the currently
            // stored object rather than the one read for this load.
            locationAdapter = new PickerAdapter<>(this, items, LayoutIds.locationItemLayout, this::bindLocationItem, (item) -> deleteLocation(appStorage.readJsonObject("custom_locations"), appStorage, item));
            locationAdapter.attachTo(recyclerView);
        } else {
            // Clearing and refilling the existing list keeps the adapter's reference to it before
            // notifyDataChanged is called.
            locationAdapter.items.clear();
            // names() is null when no locations are stored
            if (allLocations.length() > 0) {
                for (int i = 0; i < allLocations.names().length(); i++) {
                    try {
                        String label = allLocations.names().get(i).toString();
                        JSONObject location = allLocations.getJSONObject(label);
                        location.put("label", label);
                        locationAdapter.items.add(location);
                    } catch (JSONException ignored) {
                    }
                }
            }
            locationAdapter.notifyDataChanged();
        }
    }

    public void updateActionButton() {
        LocationManager locationManager = (LocationManager) this.getSystemService
                (Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider being on is enough to offer a location
        // request.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled
                (LocationManager.NETWORK_PROVIDER)) {
            actionButton.setText(StringIds.getLocationLabel);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, DrawableIds.gpsOnIcon);
            actionButton.setOnClickListener(this::requestLocation);
        } else {
            actionButton.setText(StringIds.enableLocationLabel);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, DrawableIds.gpsOffIcon);
            actionButton.setOnClickListener(this::openLocationSettings);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.updateActionButton();
        if (requestCode == 295) {
            this.loadCustomLocations();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.locationPickerLayout);
        this.setTitle(this.getString(StringIds.title));
        actionButton = this.findViewById(ViewIds.actionButton);
        // A found position is turned into a JSON object and returned at once through
        // selectLocation, which closes the picker. A null location leaves the picker open.
        locationResult = (location, address) -> {
            progressDialog.dismiss();
            if (location == null) return;
            JSONObject found = JsonUtils.withValue(new JSONObject(), "address", address);
            JsonUtils.withValue(found, "longitude", String.valueOf(location.getLongitude()));
            selectLocation(JsonUtils.withValue(found, "latitude", String.valueOf(location.getLatitude())), actionButton);
        };
        // recyclerView must be assigned before loadCustomLocations, which attaches the adapter to
        // it.
        recyclerView = this.findViewById(ViewIds.locationRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.findViewById(ViewIds.addLocationButton).setOnClickListener(this::openAddLocation);
        this.updateActionButton();
        this.loadCustomLocations();
    }
}
