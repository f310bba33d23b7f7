package vsys.iota;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What the device's speech engine does once it is ready: reports SUCCESS to the newest engine. */
    static void initEngine() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startKeepsTheLinkAndOpensQrLinksAtOnce() {
        assertTrue(app instanceof App);
        assertNull(Dart.call(launch(null), "getInitParam").replies.get(0));
        assertEquals("https://scanhub.example/share/7",
                Dart.call(launch("https://scanhub.example/share/7"), "getInitParam").replies.get(0));
        MainActivity qr = launch("https://scanhub.example/api/qr?id=5");
        Intent opened = nextStarted(qr);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://scanhub.example/api/qr?id=5", opened.getDataString());
        assertNull(Dart.call(qr, "getInitParam").replies.get(0));
    }

    @Test
    public void notifySpeakIsStoredAndReadAtStart() {
        MainActivity activity = launch(null);
        assertEquals(false, Dart.call(activity, "isEnableNotifyTTS").replies.get(0));
        assertEquals(true, Dart.call(activity, "setEnableNotifyTTS", "enable", true).replies.get(0));
        assertEquals(true, Dart.call(activity, "isEnableNotifyTTS").replies.get(0));
        assertTrue(app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("notify_speak", false));
        MainActivity next = launch(null);
        assertEquals(true, Dart.call(next, "isEnableNotifyTTS").replies.get(0));
        initEngine();
        assertEquals("vi", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage().getLanguage());
    }

    @Test
    public void fireBaseTokenIsKept() {
        MainActivity activity = launch(null);
        Object token = Dart.call(activity, "getFireBaseToken").replies.get(0);
        assertFalse(((String) token).isEmpty());
        assertEquals(token, Dart.call(activity, "getFireBaseToken").replies.get(0));
    }

    @Test
    public void openLinkAndUnknownMethods() {
        MainActivity activity = launch(null);
        assertEquals(true, Dart.call(activity, "openLink", "text", "https://example.org/a").replies.get(0));
        Intent opened = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/a", opened.getDataString());
        Dart unknown = Dart.call(activity, "noSuchMethod");
        assertTrue(unknown.notImplemented);
        assertTrue(unknown.replies.isEmpty());
    }

    @Test
    public void downloadLinkEnqueuesNewNamesOnceWritingIsGranted() {
        MainActivity activity = launch(null);
        Dart asking = Dart.call(activity, "downloadLink", "link", "https://example.org/qr.jpg");
        assertTrue(asking.replies.isEmpty());
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, Dart.call(activity, "downloadLink", "link", "https://example.org/qr.jpg").replies.get(0));
        Dart.call(activity, "downloadLink", "link", "https://example.org/qr.jpg");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        assertEquals("Download QR", first.getTitle());
        assertEquals("https://example.org/qr.jpg", first.getUri().toString());
        String firstName = first.getDestination().getLastPathSegment();
        String secondName = shadowOf(downloads.getRequest(1)).getDestination().getLastPathSegment();
        assertTrue(firstName.matches("iotabot.+\\.jpg"));
        assertTrue(first.getDestination().getPath().contains(Environment.DIRECTORY_DOWNLOADS));
        assertNotEquals(firstName, secondName);
    }

    @Test
    public void speakTtsSpeaksBothTextsInTurn() {
        MainActivity activity = launch(null);
        Dart.call(activity, "speakTTS", "text", "first");
        TextToSpeech firstEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(true, Dart.call(activity, "speakTTS", "text", "second").replies.get(0));
        initEngine();
        initEngine();
        TextToSpeech secondEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("[first]", shadowOf(firstEngine).getSpokenTextList().toString());
        assertEquals("[second]", shadowOf(secondEngine).getSpokenTextList().toString());
    }

    @Test
    public void saveCsvWritesNewFilesOnceReadingIsGranted() throws Exception {
        MainActivity activity = launch(null);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IOTA");
        Dart.call(activity, "saveCSV", "text", "a,b");
        assertEquals(InvokePermission.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(new File(folder, "export.csv").exists());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Dart.call(activity, "saveCSV", "text", "a,b");
        assertEquals(true, Dart.call(activity, "saveCSV", "text", "c,d").replies.get(0));
        assertEquals("a,b", new String(Files.readAllBytes(new File(folder, "export.csv").toPath()), StandardCharsets.UTF_8));
        assertEquals("c,d", new String(Files.readAllBytes(new File(folder, "export-1.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void openScanQrRepliesWithTheScannedText() {
        MainActivity activity = launch(null);
        Dart dart = Dart.call(activity, "openScanQR");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(dart.replies.isEmpty());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_TEXT, "https://scanhub.example/p/1"));
        assertEquals("[https://scanhub.example/p/1]", dart.replies.toString());
    }

    @Test
    public void clearAllNotificationRemovesPostedOnes() {
        MainActivity activity = launch(null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(3, new Notification());
        assertEquals(true, Dart.call(activity, "clearAllNotification").replies.get(0));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
