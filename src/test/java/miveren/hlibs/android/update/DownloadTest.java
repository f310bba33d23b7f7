/*
 * Robolectric tests for the two APK download flows: DialogDownloadAPK, which fetches a file and
 * opens it for installing, and GetUpdate, which fetches it and commits it through
 * PackageInstaller. Before each test a local HttpServer serves a fixed 100,000-byte body in
 * several ways, and it is stopped after each test. The download work runs off the main thread and
 * reports back through the main looper, so the tests wait with Idle.until, then assert. install
 * waits for GetUpdate's commit log line, marks the newest session as succeeded and hands the
 * status intent back to the activity.
 */
package miveren.hlibs.android.update;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import miveren.hlibs.android.dialog.DialogDownloadAPK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import storage.AppStorage;
import storage.StorageUtils;
import vsys.iota.Idle;
import vsys.iota.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Its content does not matter: the tests compare downloaded files with it byte for byte and
     * check the progress and size shown for its length.
     */
    private static final byte[] APK = new byte[100_000];
    private HttpServer server;
    private String base;

    /** /sized.apk with Content-Length, /streamed.apk without, /slow.apk a chunk every 100 ms, others 404. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build base, so parallel
        // runs do not clash; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.matches("/(sized|streamed|slow).apk");
            // The length argument picks the framing: 100,000 sends a Content-Length, 0 sends a
            // chunked body with no length, and -1 sends no body, used for the 404 case.
            exchange.sendResponseHeaders(found ? 200 : 404, path.equals("/sized.apk") ? APK.length : found ? 0 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Ten writes of 10,000 bytes cover the whole array; for a path that is not found
                // the loop never runs.
                for (int i = 0; found && i < APK.length; i += 10_000) {
                    out.write(APK, i, 10_000);
                    out.flush();
                    // Ten chunks 100 ms apart keep /slow.apk running about a second, long enough
                    // for the cancel click to land mid-download.
                    if (path.equals("/slow.apk")) Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Delay 0 stops the server at once, so a slow response still being written is cut off.
        server.stop(0);
    }

    /**
     * Builds the dialog with the link, file name, title and message extras, then clicks download
     * at once, so every caller gets a download already under way.
     */
    private DialogDownloadAPK downloadDialog(String path) {
        Intent intent = new Intent().putExtra("link", base + path).putExtra("file_name", "app")
                .putExtra("dialog_title", "New version").putExtra("dialog_messenger", "Download it?");
        DialogDownloadAPK dialog = Robolectric.buildActivity(DialogDownloadAPK.class, intent).setup().get();
        dialog.findViewById(R.id.downloadButton).performClick();
        return dialog;
    }

    @Test
    public void downloadDialogFetchesThenOpensTheApk() throws Exception {
        for (String path : new String[]{"/sized.apk", "/streamed.apk"}) {
            DialogDownloadAPK dialog = downloadDialog(path);
            assertEquals("New version", dialog.getTitle().toString());
            assertEquals("Download it?", ((TextView) dialog.findViewById(R.id.messageText)).getText().toString());
            // The dialog finishes only after the file is written and the install view is started,
            // so the checks below see the final state.
            Idle.until(dialog::isFinishing);
            File apk = new File(new AppStorage(dialog).getFilePath("app.apk"));
            assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
            assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.downloadProgressBar)).getProgress());
            Intent view = shadowOf(dialog).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", view.getType());
            // The file is shared through a FileProvider URI with this authority, with read
            // permission granted, not as a raw file path.
            assertEquals(FileProvider.getUriForFile(dialog, "vsys.iota.fileprovider", apk), view.getData());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        DialogDownloadAPK missing = downloadDialog("/missing.apk");
        Idle.until(missing::isFinishing);
        // A 404 still ends the dialog; Idle.until gives up after about five seconds, so this
        // assertion is the real check.
        assertTrue(missing.isFinishing());
        DialogDownloadAPK cancelled = downloadDialog("/slow.apk");
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.isFinishing());
        // The wait is longer than the whole slow response, so any install view a finished download
        // would start would be recorded by now.
        Thread.sleep(1500);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
    }

    /**
     * GetUpdate reads its download link from the "DEF_EXTRA_UPDATE" extra.
     */
    private GetUpdate update(String path) {
        return Robolectric.buildActivity(GetUpdate.class, new Intent().putExtra("DEF_EXTRA_UPDATE", base + path)).setup().get();
    }

    /** Waits for the install session's commit, then has the installer report status back to its receiver. */
    private void install(GetUpdate update, int status) throws Exception {
        // The commit happens after a background download, so the main looper is idled until
        // GetUpdate logs "Commit session done!" under its package name.
        Idle.until(() -> ShadowLog.getLogsForTag(update.getPackageName()).stream().anyMatch(log -> log.msg.equals("Commit session done!")));
        PackageInstaller installer = update.getPackageManager().getPackageInstaller();
        // Logs are cleared so a later call waits for a fresh commit message instead of matching
        // this one.
        ShadowLog.clear();
        // The newest session, at the end of the list, is the one just committed; marking it
        // succeeded lets the installer's status callback fire.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(installer.getAllSessions().size() - 1).getSessionId());
        // That callback starts GetUpdate again, and its intent is handed to onNewIntent with the
        // wanted status, as a real installer would report it.
        Intent done = shadowOf(update.getApplication()).getNextStartedActivity();
        assertEquals(GetUpdate.class.getName(), done.getComponent().getClassName());
        update.onNewIntent(done.putExtra(PackageInstaller.EXTRA_STATUS, status));
    }

    @Test
    public void updateDownloadsThenInstalls() throws Exception {
        GetUpdate update = update("/sized.apk");
        update.findViewById(R.id.actionButton).performClick();
        File apk = new File(new AppStorage(update).getFilePath("download.apk"));
        install(update, PackageInstaller.STATUS_SUCCESS);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // Once done, the progress text shows the full size as formatted by
        // StorageUtils.formatSize.
        assertEquals(StorageUtils.formatSize(APK.length), ((TextView) update.findViewById(R.id.progressText)).getText().toString());
        assertEquals("Install succeeded!", ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());

        // This link returns 404, yet the flow reaches the commit, which rests on the download.apk
        // left in app storage by the first part of the test.
        GetUpdate cached = update("/missing.apk");
        cached.findViewById(R.id.actionButton).performClick();
        install(cached, PackageInstaller.STATUS_FAILURE);
        // STATUS_FAILURE is 1, so the failure toast carries that code, and the screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Install failed! 1"));
        assertFalse(cached.isFinishing());
    }

    @Test
    public void updateRetriesAFailedDownloadAndCancels() throws Exception {
        GetUpdate update = update("/missing.apk");
        update.findViewById(R.id.actionButton).performClick();
        TextView retry = update.findViewById(R.id.actionButton);
        // After a failed download the action button comes back as "Retry"; the loop waits for it
        // to be visible again.
        Idle.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Retry", retry.getText().toString());
        assertEquals("Download failed!", ShadowToast.getTextOfLatestToast());
        update.findViewById(R.id.cancelButton).performClick();
        assertTrue(update.isFinishing());
    }
}
