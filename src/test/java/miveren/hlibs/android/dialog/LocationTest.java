/*
 * Robolectric tests for the custom-location screens: adding, editing and refusing duplicate labels
 * in AddCustomLocationDialog; listing, deleting and picking entries in LocationPickerDialog; and
 * the picker's action button, which follows whether a location provider is on. The helpers drive
 * the screens: add fills and saves the form, text reads several views into one space-joined
 * string, and result joins the extras the picker returns. locate grants permission, sets a
 * last-known GPS fix, clicks a button, then builds and runs the LocationService that click
 * started, with a fixed geocoder answer. Entries saved through AppStorage are seen by dialogs
 * built later in the same test.
 */
package miveren.hlibs.android.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.*;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import app.picker.PickerTest;
import geo.LocationService;
import storage.AppStorage;
import vsys.iota.Idle;
import vsys.iota.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Robolectric's application for this test; its shadow records granted permissions and the
     * services started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager supplies the enabled providers and the last-known fix the screens
     * read.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Joins the text of each view id found under view, in the given order, with single spaces, so
     * one assertion can check a whole row or form; every id must resolve to a TextView or
     * EditText.
     */
    private static String text(View view, int... ids) {
        StringBuilder texts = new StringBuilder();
        // Each piece is prefixed with a space, so two ids give " Home 1 Hang Bac"; the leading
        // space is cut when the string is returned.
        for (int id : ids) texts.append(" ").append(((TextView) view.findViewById(id)).getText());
        // With no ids the builder is empty and substring(1) throws, so callers always pass at
        // least one id.
        return texts.substring(1);
    }

    private static void type(Activity dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Builds and sets up the dialog with the given intent, fills label and address, fixes
     * longitude at 105.8 and latitude at 21.0, and clicks save. The dialog is returned so its
     * result or field errors can be checked.
     */
    private static AddCustomLocationDialog add(Intent intent, String label, String address) {
        AddCustomLocationDialog dialog = Robolectric.buildActivity(AddCustomLocationDialog.class, intent).setup().get();
        type(dialog, R.id.labelInput, label);
        type(dialog, R.id.addressInput, address);
        // These fixed coordinates are why a picked entry reads "... 105.8 21.0" in
        // pickerListsAddsDeletesAndPicks.
        type(dialog, R.id.longitudeInput, "105.8");
        type(dialog, R.id.latitudeInput, "21.0");
        dialog.findViewById(R.id.saveButton).performClick();
        return dialog;
    }

    /**
     * Joins the label, address, longitude and latitude extras of the picker's result intent with
     * spaces. A null extra would show as the word "null".
     */
    private static String result(Activity picker) {
        Intent result = shadowOf(picker).getResultIntent();
        return String.join(" ", result.getStringExtra("label"), result.getStringExtra("address"),
                result.getStringExtra("longitude"), result.getStringExtra("latitude"));
    }

    /** Clicks the button, then runs the LocationService it starts at a known place, as the system would. */
    private void locate(Activity dialog, int buttonId) throws Exception {
        // Without the fine-location grant the click would not start the location lookup this
        // helper expects.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(105.85);
        here.setLatitude(21.03);
        // The service under test reads this fix, so coordinates 105.85 and 21.03 come back in
        // place of a real GPS reading.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        dialog.findViewById(buttonId).performClick();
        // The click only asks for the service; Robolectric records the intent, and the test builds
        // the service itself from it.
        Intent started = shadowOf(app).getNextStartedService();
        LocationService service = Robolectric.buildService(LocationService.class, started).create().get();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Trang Tien");
        address.setAddressLine(1, "Hanoi");
        // The geocoder is reached through the service's private field so its reverse lookup
        // returns this single two-line address, which the screens show joined as "1 Trang Tien,
        // Hanoi".
        shadowOf((Geocoder) ReflectionHelpers.getField(service, "geocoder")).setFromLocation(Collections.singletonList(address));
        service.onStartCommand(started, 0, 1);
        // The service hands its answer back on the main looper, so the looper is idled until the
        // latest dialog is hidden; the assertion then fails if the wait ran out instead.
        Idle.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addSavesRefusesAndEditsLabels() throws Exception {
        AddCustomLocationDialog first = add(new Intent(), "Home", "1 Hang Bac");
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        // Reusing the label "Home" without the edit extra must be refused with an error on the
        // label field, not saved.
        AddCustomLocationDialog again = add(new Intent(), "Home", "2 Hang Bac");
        assertEquals("Label: Home existed!", ((EditText) again.findViewById(R.id.labelInput)).getError().toString());

        // With the "_edit" extra the same label replaces the stored entry; both the returned
        // "_data" JSON and the "custom_locations" object in AppStorage must carry the new address.
        AddCustomLocationDialog edit = add(new Intent().putExtra("_edit", "1"), "Home", "3 Hang Bac");
        JSONObject data = new JSONObject(shadowOf(edit).getResultIntent().getStringExtra("_data"));
        assertEquals("3 Hang Bac", data.getString("address"));
        assertEquals("3 Hang Bac", new AppStorage(app).readJsonObject("custom_locations").getJSONObject("Home").getString("address"));

        // "_geo" holds longitude then latitude, separated by a comma; the assertion below shows
        // 105.8 landing in the longitude field and 21.0 in the latitude field.
        Intent prefill = new Intent().putExtra("_geo", "105.8,21.0").putExtra("_add", "4 Hang Bac").putExtra("_name", "Work");
        AddCustomLocationDialog filled = Robolectric.buildActivity(AddCustomLocationDialog.class, prefill).setup().get();
        View root = filled.getWindow().getDecorView();
        assertEquals("Work 4 Hang Bac 105.8 21.0", text(root, R.id.labelInput, R.id.addressInput, R.id.longitudeInput, R.id.latitudeInput));
        // Asking for the current location overwrites the prefilled address and coordinates, while
        // the label stays as typed.
        locate(filled, R.id.locationRequestButton);
        assertEquals("1 Trang Tien, Hanoi 105.85 21.03", text(root, R.id.addressInput, R.id.longitudeInput, R.id.latitudeInput));
    }

    @Test
    public void pickerListsAddsDeletesAndPicks() {
        // The saved "A" is the only stored entry, so it is the picker's first row.
        add(new Intent(), "A", "1 Hang Bac");
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        assertEquals("A", text(PickerTest.rows(picker, R.id.locationRecyclerView).get(0), R.id.labelText));
        picker.findViewById(R.id.addLocationButton).performClick();
        // The add button opens AddCustomLocationDialog for a result; the same intent is passed to
        // add so that the dialog saves "B".
        Intent adding = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(AddCustomLocationDialog.class.getName(), adding.getComponent().getClassName());
        add(adding, "B", "2 Hang Bac");
        // Feeding RESULT_OK back is what makes the open picker reload its list, giving two rows.
        shadowOf(picker).receiveResult(adding, Activity.RESULT_OK, null);
        List<View> rows = PickerTest.rows(picker, R.id.locationRecyclerView);
        assertEquals(2, rows.size());
        // Row order is not asserted, so the row labelled "A" is found before it is long-pressed;
        // the reopened picker then shows only "B", so a long press deletes the entry.
        rows.get(text(rows.get(0), R.id.labelText).equals("A") ? 0 : 1).performLongClick();

        LocationPickerDialog reopened = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        rows = PickerTest.rows(reopened, R.id.locationRecyclerView);
        assertEquals(1, rows.size());
        assertEquals("2 Hang Bac", text(rows.get(0), R.id.addressText));
        // A click on a row returns its label, address and coordinates as extras, read back by
        // result.
        rows.get(0).performClick();
        assertEquals("B 2 Hang Bac 105.8 21.0", result(reopened));
    }

    @Test
    public void actionButtonFollowsTheLocationProviders() throws Exception {
        // With both GPS and network providers off, the button must offer to open the system
        // location settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationPickerDialog off = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        Button button = off.findViewById(R.id.actionButton);
        assertEquals("Enable location", button.getText().toString());
        // Index 3 of getCompoundDrawables is the bottom drawable; its resource id tells gps_off
        // from gps_on.
        assertEquals(R.drawable.gps_off, shadowOf(button.getCompoundDrawables()[3]).getCreatedFromResId());
        button.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());

        // Turning on GPS alone is enough for a newly built picker to switch the button to "Get my
        // location".
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationPickerDialog on = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        button = on.findViewById(R.id.actionButton);
        assertEquals("Get my location", button.getText().toString());
        assertEquals(R.drawable.gps_on, shadowOf(button.getCompoundDrawables()[3]).getCreatedFromResId());
        locate(on, R.id.actionButton);
        // A location from the device carries an empty label, so the joined result starts with a
        // space before the address.
        assertEquals(" 1 Trang Tien, Hanoi 105.85 21.03", result(on));
    }
}
