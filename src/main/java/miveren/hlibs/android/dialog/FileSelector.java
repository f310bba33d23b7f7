/*
 * Lists the files directly inside the directory named by "_def_path" whose names end with the
 * "_pattem" extra, skipping subdirectories. It returns the tapped file's path as "_select_path"
 * with RESULT_OK. onCreate builds the list once, and bindFileItem fills each row and gives it the
 * click handler that finishes the activity.
 */
package miveren.hlibs.android.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.picker.DialogActivity;

import res.LayoutIds;
import res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adapter.ListAdapter;

public class FileSelector extends DialogActivity {

    private void onFileSelected(File file, View view) {
        Intent data = new Intent();
        data.putExtra("_select_path", file.getPath());
        setResult(RESULT_OK, data);
        finish();
    }

    private void bindFileItem(ListAdapter.Holder holder, Integer position, File file) {
        ((TextView) holder.itemView.findViewById(ViewIds.fileNameText)).setText(file.getName());
        holder.itemView.setOnClickListener(v -> onFileSelected(file, v));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.fileSelectorLayout);
        Intent intent = getIntent();
        String filterPattem = intent.getStringExtra("_pattem");
        String defaultPath = intent.getStringExtra("_def_path");
        File defaultDir = new File(defaultPath);
        File[] files = defaultDir.listFiles();
        // listFiles returns null when the path is not a readable directory; the empty array then
        // yields an empty list.
        if (files == null) files = new File[0];
        RecyclerView fileRecyclerView = this.findViewById(ViewIds.fileRecyclerView);
        fileRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        List<File> items = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) continue;
            // An empty pattern keeps every file. The suffix test is case-sensitive, so ".apk"
            // keeps "a.apk" but not "a.APK".
            if ("".equals(filterPattem) || file.getName().endsWith(filterPattem)) items.add(file);
        }
        fileRecyclerView.setAdapter(new ListAdapter<>(items, LayoutIds.fileItemLayout, this::bindFileItem));
    }
}
