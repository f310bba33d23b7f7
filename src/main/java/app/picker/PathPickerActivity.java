/*
 * Shows the storage paths from StorageHelper as a list of radio rows and returns the one the user
 * picks. onCreate wraps each path in a JSON item holding path, display name and _path_index, and
 * bindItem links each row to that item. Clicking a row or checking its radio button calls
 * finishWithPath. That method compares free space on the chosen storage with the size of the data
 * under the current prefix, then either shows a warning dialog or saves the choice and ends the
 * activity with the result.
 */
package app.picker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.io.File;
import java.util.ArrayList;

import storage.PathUtils;
import storage.StorageHelper;
import storage.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.ListAdapter;

import json.JsonUtils;

public class PathPickerActivity extends DialogActivity {

    /**
     * Filled in onCreate with the raw paths; the list rows hold copies wrapped in JSON items.
     */
    public JSONArray paths;

    /**
     * Returns the chosen path as result if its storage has room for the data at the current path.
     */
    public void finishWithPath(final JSONObject data) {
        final String dataPath = JsonUtils.getString(data, "path");
        final String storagePre = StorageHelper.getPrefix(this);
        int storagePreInd = StorageHelper.getPrefixIndex(this);
        // An empty path shows a toast and keeps the activity open.
        if (!"".equals(dataPath)) {
            // Every "files/" substring is removed from the resolved paths before sizing them.
            long using = StorageUtils.getTotalSize(new File(PathUtils.resolve(storagePre).replace("files/", "")));
            long freeSpace = StorageUtils.getFreeSpace(new File(PathUtils.resolve(dataPath).replace("files/", "")));
            // The margin is 500,000 bytes, so 2,000,000 bytes of current data needs at least
            // 2,500,000 free. The check also runs when the chosen path is the current one.
            if (freeSpace < using + 500 * 1000) {
                // Both dialog handlers are empty, so closing the dialog leaves the picker open for
                // another choice.
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_popup_disk_full)
                    .setTitle("Not enough free memory")
                    .setMessage("You need " + StorageUtils.formatSize(using) + " free size on this storage")
                    .setOnCancelListener(PathPickerActivity::onCancel).setNegativeButton("OK", PathPickerActivity::onNegative).show();
            } else {
                // storagePre and storagePreInd were read before this save, so the _data_pre extras
                // carry the previous choice while _data carries the new one.
                StorageHelper.savePath(this, dataPath, JsonUtils.getInt(data, "_path_index"));
                Intent result = new Intent();
                result.putExtra("_data", dataPath);
                result.putExtra("_data_pre", storagePre);
                result.putExtra("_data_index", JsonUtils.getInt(data, "_path_index"));
                result.putExtra("_data_pre_index", storagePreInd);
                setResult(RESULT_OK, result);
                finish();
            }
        } else {
            Toast.makeText(this, "Path is empty!", Toast.LENGTH_LONG).show();
        }
    }

    private void bindItem(final String selected, ListAdapter.Holder holder, final Integer position, final JSONObject item) {
        final String path = JsonUtils.getString(item, "path");
        AppCompatRadioButton radioButton = holder.itemView.findViewById(ViewIds.radio_button);
        // The row for the current prefix is checked; selected is read once in onCreate.
        radioButton.setChecked(selected.equals(path));
        // The listener is attached after setChecked, so the initial check does not call
        // finishWithPath.
        radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> onPathToggled(item, buttonView, isChecked));
        TextView TextView_title = holder.itemView.findViewById(ViewIds.title);
        TextView_title.setText(JsonUtils.getString(item, "name"));
        TextView TextView_subtitle = holder.itemView.findViewById(ViewIds.subtitle);
        TextView_subtitle.setText(path);
        holder.itemView.setOnClickListener(v -> onPathClicked(item, v));
    }

    private void onPathClicked(final JSONObject item, View v) {
        finishWithPath(item);
    }

    private void onPathToggled(final JSONObject item, final CompoundButton buttonView, final boolean isChecked) {
        // Unchecking does nothing; only a newly checked row finishes.
        if (isChecked)
            finishWithPath(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_path_picker);
        final String selected = StorageHelper.getPrefix(this);
        paths = StorageHelper.getPaths(this);
        ArrayList list = new ArrayList<>();
        for (int i = 0; i < paths.length(); ++i) {
            JSONObject item = new JSONObject();
            JsonUtils.putString(item, "path", JsonUtils.getStringAt(paths, i));
            // Index 0 is named as primary storage; the others get the storage label plus their
            // index, such as "storage 2".
            JsonUtils.putString(item, "name", i == 0 ? getString(StringIds.primary_storage) : getString(StringIds.storage) + " " + i);
            JsonUtils.putInt(item, "_path_index", i);
            list.add(item);
        }
        RecyclerView recyclerView = findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ListAdapter<JSONObject>(list, LayoutIds.item_path,
                (holder, position, item) -> bindItem(selected, holder, position, item)));
    }

    private static void onCancel(DialogInterface dialog) {

    }

    private static void onNegative(DialogInterface dialog, int which) {

    }

}
