package geo;

import android.location.Location;

/**
 * What a dialog does with what LocationService found: the location, or null when none is known,
 * and its address.
 */
public interface LocationResult {
    void onLocation(Location location, String address);
}
