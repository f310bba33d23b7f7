package res;

import vsys.iota.R;

/**
 * The drawables of the bundled libraries, as the app's R holds them.
 */
public final class DrawableIds {
    public static final int gpsOnIcon = R.drawable.gps_on;
    public static final int gpsOffIcon = R.drawable.gps_off;
}
