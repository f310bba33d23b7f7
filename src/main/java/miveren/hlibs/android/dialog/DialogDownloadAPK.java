/*
 * Downloads an APK from the "link" extra and hands it to the system installer once progress
 * reaches 100. onCreate reads the extras and waits for the download button. startDownload hides
 * that button, clears the target file, shows the progress bar and calls DownloadHelper.download.
 * The download's progress callback is posted to the UI thread before updateProgress touches the
 * views. Cancel sets DownloadHelper's static cancelled flag and closes the dialog.
 */
package miveren.hlibs.android.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.picker.DialogActivity;

import res.LayoutIds;
import res.ViewIds;

import java.io.File;

import storage.AppStorage;

import utils.DownloadHelper;

public class DialogDownloadAPK extends DialogActivity {

    private void onCancelClicked(View view) {
        // The flag is static, so it is shared by all users of DownloadHelper, and it is not reset
        // here.
        DownloadHelper.cancelled = true;
        this.finish();
    }

    /**
     * A false success switches the bar to indeterminate rather than failing. The install step
     * depends only on progress being 100, not on success.
     */
    private void updateProgress(Boolean success, ProgressBar downloadProgressBar, Integer progress, File downloadedFile) {
        if (success) {
            downloadProgressBar.setIndeterminate(false);
            downloadProgressBar.setProgress(progress);
        } else {
            downloadProgressBar.setIndeterminate(true);
        }
        if (progress == 100) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android 7 on, a file is handed to another app only through a content URI, which
            // older installers can't read.
            Uri apk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", downloadedFile)
                    : Uri.fromFile(downloadedFile);
            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start as its own task, and the read grant lets it open
            // the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            finish();
        }
    }

    private void onDownloadProgress(ProgressBar downloadProgressBar, File downloadedFile, Integer progress, Boolean success) {
        // Views may only be changed on the UI thread, so the update is posted there whichever
        // thread reports progress.
        runOnUiThread(() -> {
            updateProgress(success, downloadProgressBar, progress, downloadedFile);
        });
    }

    private void startDownload(String filename, String link, View downloadButton) {
        downloadButton.setVisibility(View.GONE);
        AppStorage storage = new AppStorage(this);
        // The file is named after the "file_name" extra, e.g. "app" becomes "app.apk" in app
        // storage.
        String downloadedFilePath = storage.getFilePath(filename + ".apk");
        File downloadedFile = new File(downloadedFilePath);
        // Removes a file left from an earlier run so the download starts at an empty path.
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }
        ProgressBar downloadProgressBar = this.findViewById(ViewIds.downloadProgressBar);
        downloadProgressBar.setVisibility(View.VISIBLE);
        DownloadHelper.download(link, downloadedFile.getPath(), (progress, success) -> onDownloadProgress(downloadProgressBar, downloadedFile, progress, success), this::finish);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.downloadLayout);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        String link = bundle.getString("link");
        String filename = bundle.getString("file_name");
        try {
            // The title falls back to the file name when "dialog_title" is absent.
            setTitle(bundle.getString("dialog_title", filename));
        } catch (Exception ignored) {
            setTitle(filename);
        }
        try {
            TextView messageText = this.findViewById(ViewIds.messageText);
            messageText.setText(bundle.getString("dialog_messenger"));
        } catch (Exception ignored) {
        }
        this.findViewById(ViewIds.cancelButton).setOnClickListener(this::onCancelClicked);
        this.findViewById(ViewIds.downloadButton).setOnClickListener((v) -> {
            startDownload(filename, link, v);
        });
    }
}
