/*
 * Runs as an IntentService, so each request is handled off the main thread, one at a time. A
 * request carries a ResultReceiver and an optional Location; without a Location, the last fix
 * known to any enabled provider is used. The Geocoder made in onCreate turns the location into one
 * address string, and both go back in one Bundle, with SUCCESS, or FAILURE when no location was
 * found. handOn is the other end: the receivers call it to unpack that Bundle for a dialog.
 */
package geo;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the address of the location in LOCATION_DATA_EXTRA, or of the current one when it is
 * null, and sends both to the ResultReceiver in RECEIVER.
 */
public class LocationService extends IntentService {
    public static final String RECEIVER = "sample.libs.services.RECEIVER";
    public static final String LOCATION_DATA_EXTRA = "sample.libs.services.LOCATION_DATA_EXTRA";
    public static final String RESULT_LOCATION = "location";
    public static final String RESULT_ADDRESS = "address";
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;

    private Geocoder geocoder;

    public LocationService() {
        // IntentService gives this name to the worker thread that onHandleIntent runs on.
        super("LocationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Callers must put a ResultReceiver under RECEIVER, since receiver.send below is called on
        // it with no null check.
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if (location == null) {
            location = currentLocation();
        }
        Bundle result = new Bundle();
        result.putParcelable(RESULT_LOCATION, location);
        // The address is only looked up for a real location, so on FAILURE the Bundle holds a null
        // location and no address, which handOn turns into "".
        if (location != null) {
            result.putString(RESULT_ADDRESS, findAddress(location));
        }
        receiver.send(location == null ? FAILURE : SUCCESS, result);
    }

    /**
     * The last location known to an enabled provider.
     */
    @SuppressLint("MissingPermission")
    private Location currentLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, and the first one with a cached fix
        // wins. No fresh fix is requested, so the result can be null even with location turned on.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    /**
     * The address lines joined by ", ", or "" when the Geocoder knows none.
     */
    private String findAddress(Location location) {
        try {
            // At most one match is asked for. When the Geocoder service can't be reached it throws
            // IOException, which also gives "".
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            List<String> lines = new ArrayList<>();
            // getMaxAddressLineIndex is inclusive and is -1 when there are no lines, so the loop
            // then adds nothing and the join gives "". For example, the lines "1 Main St" and
            // "Springfield" join to "1 Main St, Springfield".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            return String.join(", ", lines);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Hands a result that this service sent on to the dialog's LocationResult.
     */
    public static void handOn(Bundle resultData, LocationResult locationResult) {
        Location location = resultData.getParcelable(RESULT_LOCATION);
        // The result code is not read here; a null location is what tells the dialog that the
        // lookup failed.
        locationResult.onLocation(location, resultData.getString(RESULT_ADDRESS, ""));
    }
}
