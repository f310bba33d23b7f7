/*
 * Shows an Android notification for each Firebase message that carries a notification payload.
 * Each message re-reads the notify_speak flag that MainActivity stores in the shared
 * FlutterSharedPreferences file and prefixes the body when speech is on. Tapping the notification
 * opens MainActivity. Refreshed tokens are only logged and passed to handleNewToken, which is
 * empty.
 */
package vsys.iota;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseReceiver extends FirebaseMessagingService {
  /**
   * Assigned and read only inside onMessageReceived, which refreshes it from preferences for each
   * message.
   */
  private static boolean useTts;
  SharedPreferences prefs;

  private void showNotification(String notifyContent) {

    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 and a fixed intent give every notification the same PendingIntent, which
    // FLAG_ONE_SHOT lets fire once.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
        PendingIntent.FLAG_ONE_SHOT);

    // The package name is the channel id, so all notifications share one channel.
    String channelId = this.getPackageName();
    Uri defaultSoundUri = RingtoneManager
        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
        channelId)
        .setSmallIcon(R.drawable.ic_stat_name)
        .setContentTitle("Notify")
        .setContentText(notifyContent)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);

    // Channels exist only from API 26; creating one with an existing id leaves the existing
    // channel in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, "Notification",
          NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(channel);
    }

    // The fixed id 0 makes each new notification replace the one before, so at most one is shown.
    notificationManager.notify(0, notificationBuilder.build());
  }

  private void handleNewToken(String token) {

  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Read on every message so a change made through MainActivity.setNotifySpeak is seen at once.
    prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    // The notification text carries the "TTS: " prefix only while notify_speak is on.
    useTts = prefs.getBoolean("notify_speak", false);
    Log.d(getPackageName(), "TTS: " + useTts);
    Log.d(getPackageName(), "From: " + remoteMessage.getFrom());

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      String notifyContent = remoteMessage.getNotification().getBody();
      // For example, with speech on, a body "Hello" is shown as "TTS: Hello"; with it off, as
      // "Hello".
      showNotification(useTts ? "TTS: " + notifyContent : notifyContent);
      Log.d(getPackageName(),
          "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }
  }

  @Override
  public void onNewToken(String refreshedToken) {
    Log.d(getPackageName(), "Refreshed token: " + refreshedToken);
    handleNewToken(refreshedToken);
  }
}
