/*
 * Robolectric tests for the app's Android side: MainActivity answering calls made through the Dart
 * helper, FirebaseReceiver turning push messages into notifications, the broadcast path that
 * starts TTSService, and that service's speech. launch builds MainActivity either as a launcher
 * start or with a link; reply calls a method and takes its first answer. initEngine stands in for
 * the speech engine becoming ready, and both the activity and the service are expected to speak
 * queued texts one engine after another. The "notify_speak" preference, written by setNotifySpeak,
 * decides whether messages are also spoken.
 */
package vsys.iota;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null link gives a plain launcher start; any other link arrives as an ACTION_VIEW intent
     * with that URI as data.
     */
    private MainActivity launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    private static Object reply(MainActivity activity, String method, Object... arguments) {
        // Takes the first answer recorded by Dart.call; a method that gives none makes get(0)
        // throw, so calls expecting no answer use Dart.call directly.
        return Dart.call(activity, method, arguments).replies.get(0);
    }

    /** What the device's speech engine does once it is ready: reports SUCCESS to the newest engine. */
    static void initEngine() {
        // Always initialises the newest engine, then idles the main looper so work posted from
        // onInit, such as speaking or making the next engine, runs before the assertions.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startKeepsTheLinkAndOpensQrLinksAtOnce() {
        assertTrue(app instanceof App);
        assertNull(reply(launch(null), "getInitParam"));
        // An ordinary link is kept and returned by getInitParam.
        assertEquals("https://scanhub.example/share/7", reply(launch("https://scanhub.example/share/7"), "getInitParam"));
        // A link on the QR path is opened with ACTION_VIEW at start and is not kept, so
        // getInitParam then returns null.
        MainActivity qr = launch("https://scanhub.example/api/qr?id=5");
        Intent opened = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://scanhub.example/api/qr?id=5", opened.getAction() + " " + opened.getDataString());
        assertNull(reply(qr, "getInitParam"));
    }

    @Test
    public void notifySpeakIsStoredAndReadAtStart() {
        MainActivity activity = launch(null);
        assertEquals(false, reply(activity, "isEnableNotifyTTS"));
        // The setting is stored, so a freshly launched activity reads it back as true.
        assertEquals(true, reply(activity, "setEnableNotifyTTS", "enable", true));
        assertEquals(true, reply(activity, "isEnableNotifyTTS"));
        MainActivity restarted = launch(null);
        assertEquals(true, reply(restarted, "isEnableNotifyTTS"));
        reply(restarted, "speakTTS", "text", "Xin chao");
        initEngine();
        // The engine is set to Vietnamese before speaking.
        assertEquals("vi", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage().getLanguage());
    }

    @Test
    public void fireBaseTokenIsReplied() {
        assertFalse(((String) reply(launch(null), "getFireBaseToken")).isEmpty());
    }

    @Test
    public void openLinkAndUnknownMethods() {
        MainActivity activity = launch(null);
        assertEquals(true, reply(activity, "openLink", "text", "https://example.org/a"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/a", opened.getAction() + " " + opened.getDataString());
        Dart unknown = Dart.call(activity, "noSuchMethod");
        assertTrue(unknown.notImplemented && unknown.replies.isEmpty());
    }

    @Test
    public void downloadLinkEnqueuesNewNamesOnceWritingIsGranted() {
        MainActivity activity = launch(null);
        // Without the write permission the call gives no answer and starts a screen for result
        // with request code 1002.
        assertTrue(Dart.call(activity, "downloadLink", "link", "https://example.org/qr.jpg").replies.isEmpty());
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, reply(activity, "downloadLink", "link", "https://example.org/qr.jpg"));
        // Downloading the same link twice must enqueue two requests with different destinations,
        // so the second file never overwrites the first.
        reply(activity, "downloadLink", "link", "https://example.org/qr.jpg");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        assertEquals("Download QR https://example.org/qr.jpg", first.getTitle() + " " + first.getUri());
        Uri name = first.getDestination();
        // Files go to the public Downloads folder with names starting "iotabot" and keeping the
        // ".jpg" extension.
        assertTrue(name.getPath().matches(".*/" + Environment.DIRECTORY_DOWNLOADS + "/iotabot.+\\.jpg"));
        assertNotEquals(name, shadowOf(downloads.getRequest(1)).getDestination());
    }

    @Test
    public void speakTtsSpeaksBothTextsInTurn() {
        MainActivity activity = launch(null);
        reply(activity, "speakTTS", "text", "first");
        TextToSpeech firstEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The call answers true at once, before any engine is ready.
        assertEquals(true, reply(activity, "speakTTS", "text", "second"));
        // Each call readies whichever engine is newest at that moment, so two calls are needed for
        // both engines the test expects to have spoken.
        initEngine();
        initEngine();
        // The first engine speaks only its own text and is shut down afterwards; the second text
        // goes to a new engine.
        assertEquals("[first] true", shadowOf(firstEngine).getSpokenTextList() + " " + shadowOf(firstEngine).isShutdown());
        assertEquals("[second]", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString());
    }

    @Test
    public void saveCsvWritesNewFilesOnceReadingIsGranted() throws Exception {
        MainActivity activity = launch(null);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IOTA");
        reply(activity, "saveCSV", "text", "a,b");
        // Without the read permission the activity starts InvokePermission and writes nothing.
        assertEquals(InvokePermission.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(folder.exists());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        reply(activity, "saveCSV", "text", "a,b");
        // An existing export.csv is kept, and the next file gets a "-1" suffix.
        reply(activity, "saveCSV", "text", "c,d");
        assertEquals("a,b", Files.readString(new File(folder, "export.csv").toPath()));
        assertEquals("c,d", Files.readString(new File(folder, "export-1.csv").toPath()));
    }

    @Test
    public void openScanQrRepliesWithTheScannedText() {
        MainActivity activity = launch(null);
        // The Dart object is kept because its answer arrives only once ScanQRActivity returns.
        Dart dart = Dart.call(activity, "openScanQR");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "https://scanhub.example/p/1"));
        assertEquals("[https://scanhub.example/p/1]", dart.replies.toString());
        dart = Dart.call(activity, "openScanQR");
        // A cancelled scan still answers, with null.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("[null]", dart.replies.toString());
    }

    @Test
    public void clearAllNotificationRemovesPostedOnes() {
        // The manager field is declared below, but field initialisers run in order and app comes
        // first, so it is ready here.
        manager.notify(3, new Notification());
        assertEquals(true, reply(launch(null), "clearAllNotification"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    // Push notifications and speech

    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void setNotifySpeak(boolean on) {
        // commit writes synchronously, so the value is stored before the next message is handled.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("notify_speak", on).commit();
    }

    /** Delivers an intent to FirebaseReceiver as the messaging stand-in's service does. */
    private static void deliver(Intent intent) {
        // The service is created and given one start command carrying the intent, as a push
        // message would arrive.
        Robolectric.buildService(FirebaseReceiver.class, intent).create().startCommand(0, 1);
    }

    private static Intent message(String body) {
        // Each message carries a "from" extra; the body, when given, goes in the
        // "gcm.notification.body" extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender-1");
        return body == null ? intent : intent.putExtra("gcm.notification.body", body);
    }

    @Test
    public void messagesPostOneNotificationOpeningMainActivity() {
        // A message without a body posts nothing.
        deliver(message(null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        deliver(message("Xin chao"));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Notify", shadowOf(notification).getContentTitle());
        assertEquals("Xin chao", shadowOf(notification).getContentText());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        setNotifySpeak(true);
        deliver(message("Chao ban"));
        // Still one notification after the second message: it replaces the earlier one, and with
        // speech on its text is prefixed "TTS: ".
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("TTS: Chao ban", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
    }

    @Test
    public void broadcastStartsSpeechOnlyWhenNotifySpeakIsOn() {
        app.sendBroadcast(message("Xin chao"));
        shadowOf(Looper.getMainLooper()).idle();
        // With speech off the broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        setNotifySpeak(true);
        // The body-less message is sent first; the first service recorded carries "Xin chao", so
        // that message started none.
        app.sendBroadcast(message(null));
        app.sendBroadcast(message("Xin chao"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TTSService.class.getName(), started.getComponent().getClassName());
        assertEquals("Xin chao", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ttsServiceSpeaksBothTextsInTurn() {
        TTSService service = Robolectric.buildService(TTSService.class).create().get();
        // A null intent must be ignored without error.
        service.onStartCommand(null, 0, 0);
        service.onStartCommand(new Intent().putExtra(Intent.EXTRA_TEXT, "first"), 0, 1);
        TextToSpeech firstEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        service.onStartCommand(new Intent().putExtra(Intent.EXTRA_TEXT, "second"), 0, 2);
        initEngine();
        initEngine();
        // As in the activity, the first engine speaks "first" in Vietnamese and is then shut down,
        // and "second" goes to a newer engine.
        assertEquals("[first] vi true", shadowOf(firstEngine).getSpokenTextList() + " " + shadowOf(firstEngine).getCurrentLanguage()
                + " " + shadowOf(firstEngine).isShutdown());
        assertEquals("[second]", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString());
    }
}
