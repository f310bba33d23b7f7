/*
 * Robolectric tests of the bundled picker screens: PathPickerActivity, FileSelector,
 * DatabaseFailed and CharactorPicker. Each test builds the activity through its lifecycle with
 * setup, then lays out its RecyclerView by hand to get rows. It clicks them and checks the result
 * intent, toast, dialog or saved preferences.
 */
package app.picker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import miveren.hlibs.android.dialog.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import storage.StorageHelper;
import vsys.iota.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /** The rows a list shows once it is laid out. */
    public static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Measuring and laying out with fixed bounds makes the RecyclerView create its child rows
        // now; only rows that fit in 1000 by 2000 pixels are returned.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        // getChildAt gives attached row views, not adapter items, so rows beyond the laid-out area
        // are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pathPickerSavesOnlyAStorageWithRoom() {
        PathPickerActivity picker = Robolectric.buildActivity(PathPickerActivity.class).setup().get();
        View row = rows(picker, R.id.recycler_view).get(0);
        String primary = text(row, R.id.subtitle);
        assertEquals("Primary storage", text(row, R.id.title));
        // The primary row's subtitle is the first external files folder plus a trailing "/", the
        // same form StorageHelper.getPaths builds.
        assertEquals(picker.getExternalFilesDirs(null)[0].getPath() + "/", primary);
        assertTrue(((RadioButton) row.findViewById(R.id.radio_button)).isChecked());

        // Before any StatFs stats are registered, the test expects the click to bring up the "Not
        // enough free memory" dialog and leave the picker open.
        row.performClick();
        assertEquals("Not enough free memory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(picker.isFinishing());

        // Registers 1000 blocks, all free and available, for "/"; with this, the second click
        // passes the room check.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        row.performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Both path extras must hold the primary path and both index extras must be 0, since the
        // clicked row was already the checked one.
        assertEquals(primary, result.getStringExtra("_data"));
        assertEquals(primary, result.getStringExtra("_data_pre"));
        assertEquals(0, result.getIntExtra("_data_index", -1));
        assertEquals(0, result.getIntExtra("_data_pre_index", -1));
        // The choice lands in the "storage" preferences that StorageHelper reads, so getPrefix now
        // returns the saved path rather than its default.
        assertTrue(picker.getSharedPreferences("storage", 0).contains("path"));
        assertEquals(primary, StorageHelper.getPrefix(picker));

        // An object with no path must give the "Path is empty!" toast.
        picker.finishWithPath(new JSONObject());
        assertEquals("Path is empty!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileSelectorListsMatchingFiles() throws Exception {
        File folder = Files.createTempDirectory("files").toFile();
        for (String name : new String[]{"a.csv", "b.csv", "c.txt"}) {
            new File(folder, name).createNewFile();
        }
        // sub.csv is a folder whose name matches. The expected two rows here, and three with an
        // empty pattern, show that folders are not listed either way.
        new File(folder, "sub.csv").mkdir();
        Intent intent = new Intent().putExtra("_def_path", folder.getPath()).putExtra("_pattem", ".csv");
        FileSelector selector = Robolectric.buildActivity(FileSelector.class, intent).setup().get();
        List<String> names = new ArrayList<>();
        for (View row : rows(selector, R.id.fileRecyclerView)) {
            names.add(((TextView) row).getText().toString());
        }
        // The listing order isn't fixed, so names are sorted before comparing.
        names.sort(null);
        assertEquals("[a.csv, b.csv]", names.toString());
        assertEquals(3, rows(Robolectric.buildActivity(FileSelector.class, intent.putExtra("_pattem", "")).setup().get(), R.id.fileRecyclerView).size());

        View row = rows(selector, R.id.fileRecyclerView).get(0);
        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result is the folder joined with the clicked row's text, so each row shows a bare
        // file name.
        assertEquals(new File(folder, ((TextView) row).getText().toString()).getPath(),
                shadowOf(selector).getResultIntent().getStringExtra("_select_path"));
        // A start folder that does not exist must give an empty list rather than an error.
        assertTrue(rows(Robolectric.buildActivity(FileSelector.class, intent.putExtra("_def_path", "/none")).setup().get(), R.id.fileRecyclerView).isEmpty());
    }

    @Test
    public void failureDialogClosesAndCharactorPickerOpens() {
        DatabaseFailed failed = Robolectric.buildActivity(DatabaseFailed.class).setup().get();
        ViewGroup content = failed.findViewById(android.R.id.content);
        // The first child of the content view's first child must show the databaseFailed string.
        assertEquals(failed.getString(R.string.databaseFailed), ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
        failed.findViewById(R.id.closeButton).performClick();
        assertTrue(failed.isFinishing());
        CharactorPicker picker = Robolectric.buildActivity(CharactorPicker.class).setup().get();
        // CharactorPicker is only checked for putting exactly one view in its content.
        assertEquals(1, ((ViewGroup) picker.findViewById(android.R.id.content)).getChildCount());
    }
}
