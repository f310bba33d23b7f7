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
        if (extras != null && notifySpeak) {
            Intent serviceIntent = new Intent(context, TTSService.class);
            // The body extra must be present, because toString is called on it directly.
            serviceIntent.putExtra(Intent.EXTRA_TEXT, extras.get("gcm.notification.body").toString());
            // Above API 26 the service is started in the foreground; API 26 itself uses
            // startService.
            if(Build.VERSION.SDK_INT > 26)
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
