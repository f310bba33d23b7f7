package vsys.iota;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class FirebaseBroadcastReceiver extends WakefulBroadcastReceiver {
    Context context;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Bundle extras = intent.getExtras();
        // Reads the same preferences file and key that MainActivity writes when the Flutter side
        // toggles notification speech.
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean notifySpeak = prefs.getBoolean("notify_speak", false);
        // A message without a body has nothing to speak.
        if (extras != null && notifySpeak && extras.get("gcm.notification.body") != null) {
            Intent serviceIntent = new Intent(context, TTSService.class);
            serviceIntent.putExtra(Intent.EXTRA_TEXT, extras.get("gcm.notification.body").toString());
            // From API 26 on, a background app may start the service only in the foreground.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(serviceIntent);
            else
                context.startService(serviceIntent);
            // Release the received intent once the speech service has had time to start.
            new Handler().postDelayed(() -> finishIntent(intent), 10000);
        }
    }

    private static void finishIntent(Intent intent) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
