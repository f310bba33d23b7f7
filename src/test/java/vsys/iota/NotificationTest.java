package vsys.iota;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void setNotifySpeak(boolean on) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("notify_speak", on).commit();
    }

    /** Delivers an intent to FirebaseReceiver as the messaging stand-in's service does. */
    private static void deliver(Intent intent) {
        Robolectric.buildService(FirebaseReceiver.class, intent).create().startCommand(0, 1);
    }

    private static Intent message(String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender-1");
        return body == null ? intent : intent.putExtra("gcm.notification.body", body);
    }

    @Test
    public void messagesPostOneNotificationOpeningMainActivity() {
        deliver(message(null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        deliver(message("Xin chao"));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Notify", shadowOf(notification).getContentTitle());
        assertEquals("Xin chao", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        setNotifySpeak(true);
        deliver(message("Chao ban"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("TTS: Chao ban", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1"));
        assertEquals("Refreshed token: t-1", ShadowLog.getLogsForTag(app.getPackageName())
                .get(ShadowLog.getLogsForTag(app.getPackageName()).size() - 1).msg);
    }

    @Test
    public void broadcastStartsSpeechOnlyWhenNotifySpeakIsOn() {
        app.sendBroadcast(message("Xin chao"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        setNotifySpeak(true);
        app.sendBroadcast(message("Xin chao"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TTSService.class.getName(), started.getComponent().getClassName());
        assertEquals("Xin chao", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ttsServiceSpeaksBothTextsInTurn() {
        TTSService service = Robolectric.buildService(TTSService.class).create().get();
        service.onStartCommand(new Intent().putExtra(Intent.EXTRA_TEXT, "first"), 0, 1);
        TextToSpeech firstEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        service.onStartCommand(new Intent().putExtra(Intent.EXTRA_TEXT, "second"), 0, 2);
        MainActivityTest.initEngine();
        MainActivityTest.initEngine();
        assertEquals("[first]", shadowOf(firstEngine).getSpokenTextList().toString());
        assertEquals("[second]", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString());
    }
}
