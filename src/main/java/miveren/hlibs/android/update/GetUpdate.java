/*
 * Runs a dialog that downloads an update APK from a URL passed in the launching intent, shows its
 * progress, and then installs it. When the action button is tapped, an existing download.apk in
 * app storage is installed at once on a background task. Otherwise UpdateDownloader fetches the
 * file into a download_cache path and reports back through two callbacks, which this class moves
 * onto the UI thread. At 100 percent the file is renamed and installed. On Android Q and later,
 * installation uses a PackageInstaller session whose status comes back to this activity as a new
 * intent; older versions hand the file to the system installer through ACTION_VIEW.
 */
package miveren.hlibs.android.update;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import app.picker.DialogActivity;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import storage.AppStorage;
import storage.StorageHelper;
import storage.StorageUtils;
import util.TaskRunner;

import utils.UpdateDownloader;

public class GetUpdate extends DialogActivity {
	public String versionName;
	/**
	 * The same action tags the commit callback intent in installApk and is matched in onNewIntent,
	 * so the two must stay identical.
	 */
	private static final String ACTION_INSTALL_COMPLETE="miveren.hlibs.android.update.content.SESSION_API_PACKAGE_INSTALLED";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.updateLayout);
		// The launching intent must carry extras with DEF_EXTRA_UPDATE; the URL is held final so
		// the click lambda can capture it.
		Bundle bExtra=getIntent().getExtras();
		final String updateUrl=bExtra.getString("DEF_EXTRA_UPDATE");
		setTitle(this.getString(StringIds.appTitle)+" "+this.versionName);
		Intent data=new Intent();
		// RESULT_OK is set up front, so the caller gets it whether the activity ends by cancel,
		// install or error.
		setResult(RESULT_OK,data);
		findViewById(ViewIds.cancelButton).setOnClickListener((v) -> onCancel(v));
		findViewById(ViewIds.infoView).setVisibility(View.GONE);
		findViewById(ViewIds.actionButton).setOnClickListener((v)-> onDownloadClick(updateUrl,v));
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// Only installer status intents are handled; any other new intent is ignored.
		if(ACTION_INSTALL_COMPLETE.equals(intent.getAction())){
			int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
			String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
			switch (status) {
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
					// The system supplies a confirmation intent; starting it lets the user
					// approve, after which the session reports again with a final status.
					startActivity((Intent) extras.get(Intent.EXTRA_INTENT));
					break;
				case PackageInstaller.STATUS_SUCCESS:
					Toast.makeText(this, "Install succeeded!", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
					Toast.makeText(this, "Install failed! " + status + ", " + message,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(this, "Unrecognized status received from installer: " + status,
							Toast.LENGTH_SHORT).show();
			}
		}
    }
	
	private void onDownloadClick(String updateUrl, View view)
	{
		// Hidden so a second tap can't start a parallel download; showRetry makes it visible
		// again.
		findViewById(ViewIds.actionButton).setVisibility(View.GONE);
        File cache=new File(new AppStorage(this).getFilePath("download.apk"));
		if(cache.exists()){
			TaskRunner.runInBackground(() -> installFromCache(cache));
		}else{
			final ProgressBar pb=findViewById(ViewIds.progressBar);
			final AppCompatTextView info=findViewById(ViewIds.progressText);
			pb.setVisibility(View.VISIBLE);
			String downloadDir="";
			// Before Nougat, with prefix index 0, a non-empty storage prefix is required; without
			// one the activity closes.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
				&& StorageHelper.getPrefixIndex(this) == 0) {
				downloadDir = StorageHelper.getPrefix(this);
				//Prepare dir for oldest android version!
				if ("".equals(downloadDir)) {
					Toast.makeText(this, "With android 6.0 and oldest you need a sdcard or intenal storage to download file!", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
			final String finalDownloadDir;
			// If the prefix is empty, or the branch above was skipped, the path is getPrefix plus
			// "download_cache" with no separator; otherwise it is the prefix plus
			// "/download_cache".
			if ("".equals(downloadDir)) {
				finalDownloadDir = StorageHelper.getPrefix(this)+"download_cache";
			} else {
				finalDownloadDir = downloadDir+"/download_cache";
			}
			
			UpdateDownloader.start(updateUrl,finalDownloadDir,
									(percent, size, sizeKnown)->onProgress(pb, info,finalDownloadDir,percent, size,sizeKnown),
									()->onDownloadFailed());
		}
	}

	private void onCancel(View view)
	{
		// Sets the downloader's shared static flag before closing.
		UpdateDownloader.cancelled=true;
		this.finish();
	}

	private void installFromCache(File cache) {
		installApk(cache);
	}
	
	private void installRenamedDefault(File default_) {
		installApk(default_);
	}

	private void installRenamedPath(File rename)
	{
		installApk(rename);
	}

	private void onProgressUpdate(Boolean sizeKnown, Integer percent, ProgressBar pb, Long size, AppCompatTextView info, String file) {
		// When the size is known, the first report (percent 0) switches the bar to determinate and
		// later reports set the value; with an unknown size, percent 0 turns on the indeterminate
		// spinner instead.
		if (sizeKnown) {
			if (0 == percent) {
				pb.setIndeterminate(false);
			}
			pb.setProgress(percent);
		} else if (0 == percent) {
			pb.setIndeterminate(true);
		}
		// A size of 0 leaves the text as it was.
		if (0 != size) {
			info.setText(StorageUtils.formatSize(size));
		}
		// The file checked here is the same download_cache path handed to the downloader.
		if (100 == percent) {
			File f=new File(file);
			if(f.exists()){
				Runnable taskChange;
				// With prefix index 0 the file moves to the prefix's download.apk; otherwise it
				// moves to the app-storage path for "download" plus ".apk". A failed rename is
				// only logged, and install is still attempted on the target.
				if (StorageHelper.getPrefixIndex(this) == 0) {
					String downloadDir = StorageHelper.getPrefix(this);
					File default_ = new File(downloadDir+"/download.apk");
					if (!f.renameTo(default_)) {
						Log.w(getPackageName(), "Move failed!");
					}
					taskChange = () -> installRenamedDefault(default_);
				} else {
					File rename = new File(new AppStorage(this).getFilePath("download")+".apk");
					if (!f.renameTo(rename)) {
						Log.w(getPackageName(), "Move failed!");
					}
					taskChange = () -> installRenamedPath(rename);
				}
				// Installation runs off the UI thread.
				TaskRunner.runInBackground(taskChange);
			}
		}
	}

	private void onProgress(final ProgressBar pb,final AppCompatTextView info, final String file,Integer percent, Long size,Boolean sizeKnown) {
		// Called from the downloader; views are touched only after posting to the main thread.
		runOnUiThread(() -> onProgressUpdate(sizeKnown, percent, pb, size, info, file));
	};

	private void showRetry()
	{
		Button p=findViewById(ViewIds.actionButton);
		p.setVisibility(View.VISIBLE);
		p.setText(StringIds.retry);
		Toast.makeText(this, StringIds.downloadFailed, Toast.LENGTH_LONG).show();
	}
	
	private void onDownloadFailed() {
		runOnUiThread(() -> showRetry());
	}

	public void installApk(File file) {
		// A file URI; on Q and later it is read back through the content resolver, and below Q it
		// goes in the installer intent.
		Uri uri = Uri.fromFile(file);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// (1) Create SessionParams.
			PackageInstaller.SessionParams params =
			new PackageInstaller.SessionParams(
			PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			PackageInstaller pi=getPackageManager().getPackageInstaller();
			int sessionId;
			
			// (2) Create PackageInstaller.Session.
			PackageInstaller.Session session=null;
			try {
				sessionId = pi.createSession(params);
				session = pi.openSession(sessionId);

				// (3) Copy the APK to the session. 
				copyApkToSession(uri, session);

				// (4) Commit the session (this actually installs it.)
				Intent intent = new Intent(this, GetUpdate.class);
				intent.setAction(ACTION_INSTALL_COMPLETE);

				// The status PendingIntent points back to this activity, so results arrive in
				// onNewIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(this,	0,	intent, 0);
				IntentSender statusReceiver = pendingIntent.getIntentSender();
				session.commit(statusReceiver);
				Log.w(getPackageName(), "Commit session done!");
			} catch (IOException e) {
				// A failed session is abandoned before the error is rethrown; an IOException is
				// wrapped in a RuntimeException.
				if (session != null) {
					session.abandon();
				}
				throw new RuntimeException("Couldn't install package", e);
			} catch (RuntimeException e) {
				if (session != null) {
					session.abandon();
				}
				throw e;
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
					m.invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // Android N
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			this.startActivity(intent);
			// The activity closes once the installer has been launched.
			finish();
		}
	}
	
	private void copyApkToSession(Uri uri, android.content.pm.PackageInstaller.Session session) throws IOException {
        // Length -1 means the size is not known in advance. Data is copied in 16 KiB chunks until
        // read returns -1, and both streams are closed by try-with-resources.
        try (OutputStream packageInSession = session.openWrite("package", 0, -1)) {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = is.read(buffer)) >= 0) {
                    packageInSession.write(buffer, 0, n);
                }
            }
        }
    }
}
