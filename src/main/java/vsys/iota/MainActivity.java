/*
 * Bridges Flutter and Android: the method channel set up in configureFlutterEngine routes each
 * Dart call to handleMethodCall, which answers through its result. Speech runs as a queue:
 * enqueueSpeech adds text, startSpeaking builds a new engine, onTtsReady speaks one item, and the
 * listener's onDone starts the next. The notify_speak flag is kept both in a static field and in
 * FlutterSharedPreferences, where FirebaseReceiver and FirebaseBroadcastReceiver read it. The QR
 * scan and permission screens are started for a result with request codes 1001 and 1002, and a
 * scan's reply to Dart is sent from onActivityResult.
 */
package vsys.iota;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;

import callback.SingleCallback;
import link.LinkOpener;
import util.FileSuffix;

public class MainActivity extends FlutterActivity {
    /**
     * Mirror of the notify_speak preference; loaded in onCreate and updated only by
     * setNotifySpeak.
     */
    private static boolean notifySpeak;
    /**
     * The Dart side must open a channel with this same name for its calls to reach
     * handleMethodCall.
     */
    private String channel = "vsys.iota.main";

    /**
     * Last token fetched successfully; stays null until the first fetch succeeds.
     */
    private String fireBaseToken;
    private TextToSpeech tts;
    /**
     * Texts waiting to be spoken; each poll in onTtsReady removes one.
     */
    private Queue<String> ttsQueue = new ArrayDeque<>();

    private String language;
    /**
     * True from startSpeaking until onDone, onError or a failed engine start clears it.
     */
    private boolean speaking = false;
    /**
     * Data URI of the launching intent, given to Flutter by getInitParam; cleared in onCreate when
     * it was opened natively.
     */
    Uri initUri;
    /**
     * Holds the pending openScanQR reply until onActivityResult delivers the scanned text or null.
     */
    SingleCallback<String> scanCallback;
    SharedPreferences prefs;

    /**
     * The callback runs whether or not the token fetch succeeds; on failure the Flutter call gets
     * the last token known, or null.
     */
    private void fetchTokenThen(Runnable thenCallback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                fireBaseToken = task.getResult();
            }
            thenCallback.run();
        });
    }

    private void replyToken(MethodChannel.Result result) {
        result.success(fireBaseToken);
    }

    /**
     * Every branch answers through result, except downloadLink while it asks for permission.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getFireBaseToken")) {
            // The reply waits until Firebase completes the token task.
            fetchTokenThen(() -> replyToken(result));
        } else if (call.method.equals("openLink")) {
            String link = call.argument("text");
            // The URL comes in the "text" argument, not "link" as in downloadLink.
            LinkOpener.open(this, link);
            result.success(true);
        } else if (call.method.equals("downloadLink")) {
            // Runtime permission checks apply from API 23; older versions grant storage access at
            // install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // onActivityResult does not handle 1002, so the download does not resume after
                    // permission is granted; a later call from Dart is needed.
                    startActivityForResult(new Intent(this, InvokePermission.class), 1002);
                    return;
                }
            }
            String link = call.argument("link");
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(link);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("Download QR");
            // The system download notification stays visible while downloading and after
            // completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String fileName = "iotabot" + FileSuffix.next() + ".jpg";
            // The file is saved under the public Downloads directory with a new suffix for each
            // call.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            downloadManager.enqueue(request);
            result.success(true);
        } else if (call.method.equals("speakTTS")) {
            String text = call.argument("text");
            enqueueSpeech(text);
            // Answers true as soon as the text is queued, before any speech.
            result.success(true);
        } else if (call.method.equals("saveCSV")) {
            String csv = call.argument("text");
            saveCsv(csv);
            // Answers true even when saveCsv only asked for permission or failed to write.
            result.success(true);
        } else if (call.method.equals("getInitParam")) {
            String param = null;
            if(initUri != null)
                param = initUri.toString();
            // Null when the app was started without a URI or when onCreate already opened it.
            result.success(param);
        } else if (call.method.equals("openScanQR")) {
            startActivityForResult(new Intent(this, ScanQRActivity.class), 1001);
            // Stored after the scan screen is launched; the answer comes later through
            // onActivityResult.
            scanCallback = result::success;
        } else if (call.method.equals("isEnableNotifyTTS")) {
            // Gives the value loaded in onCreate or last set, without rereading preferences.
            result.success(MainActivity.notifySpeak);
        } else if (call.method.equals("setEnableNotifyTTS")) {
            // The "enable" argument is unboxed to a boolean for setNotifySpeak.
            setNotifySpeak(call.argument("enable"));
            result.success(true);
        } else if (call.method.equals("clearAllNotification")) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Also removes the notification posted by FirebaseReceiver.
            notificationManager.cancelAll();
            result.success(true);
        } else {
            // Any other method name is reported as not implemented to Dart.
            result.notImplemented();
        }
    }

    /**
     * Applies the language only when the engine started; for example "vi" becomes new
     * Locale("vi").
     */
    private void onTtsLanguageReady (String lang, int status)
    {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = new Locale(lang);
            tts.setLanguage(locale);
        }
    }

    /**
     * Init callback for the engine built in startSpeaking: it applies the stored language,
     * installs the chaining listener, unmutes the music stream and speaks one queued text.
     */
    private void onTtsReady(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Polled only once the engine works, so a failed initialization keeps the text queued.
            String s = ttsQueue.poll();
            if (language != null) {
                onTtsLanguageReady(language, status);
            }
            // The progress listener exists from API 15; on older versions nothing starts the next
            // text after one finishes.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Called on the engine's thread; the queue is the main thread's.
                        runOnUiThread(() -> {
                            speaking = false;
                            if (!ttsQueue.isEmpty()) {
                                startSpeaking();
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        runOnUiThread(() -> speaking = false);
                    }
                });
            }
            // TTS plays on the music stream by default, so that stream is unmuted before speaking.
            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The id is the same for every utterance of this activity; the listener does not
                // look at ids.
                String myUtteranceID = "" + this.hashCode();
                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");

                if ( tts != null ) {
                    // QUEUE_FLUSH drops anything the engine still had queued, so the Java queue
                    // alone sets the order.
                    tts.speak(s, TextToSpeech.QUEUE_FLUSH, bundle, myUtteranceID);
                }
            } else {
                //noinspection deprecation
                HashMap<String, String> map = new HashMap<>();
                // Before API 21, speak takes its parameters as a string map instead of a Bundle.
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                if ( tts != null ) {
                    tts.speak(s, TextToSpeech.QUEUE_FLUSH, map);
                }
            }
        } else {
            // Clearing the flag lets the next enqueueSpeech try again; the unspoken text stays in
            // the queue.
            speaking = false;
        }

    }
    /**
     * The flag stops a second engine from being built while one is still initializing or speaking;
     * each call shuts down and replaces tts.
     */
    private void startSpeaking() {
        if (speaking) {
            // The text just queued will be spoken later by the onDone chain.
            return;
        }
        speaking = true;
        if (tts != null) {
            // Releases the engine left by initTts or by the previous utterance.
            tts.shutdown();
        }
        tts = new TextToSpeech(this, this::onTtsReady);
    }

    /**
     * Writes the CSV text to a new file in Downloads/IOTA and shows its path in a toast.
     */
    private void saveCsv(String csv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without read permission this call only opens the permission screen and writes
                // nothing; 1002 is not handled on return.
                startActivityForResult(new Intent(this, InvokePermission.class), 1002);
                return;
            }
        }
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File iotaDir = new File(downloadsDir, "IOTA");
        // The result is ignored; mkdir returns false when the folder already exists, and the loop
        // then reuses it.
        iotaDir.mkdir();

        File file;
        int count = 0;
        do {
            // For example, if export.csv and export-1.csv exist, count goes 0, 1, 2 and the text
            // goes to export-2.csv.
            file = new File(iotaDir, count == 0 ? "export.csv" : "export-" + count + ".csv");
            count = count + 1;
        } while (file.exists());

        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), "utf-8"), 8192)) {
            out.write(csv);
            // Closing flushes the buffer before the toast reports success; the second close from
            // try-with-resources has no effect on a closed writer.
            out.close();
            Toast.makeText(this, "File " + file.getPath() + " saved!", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // A failed write is only printed; no toast is shown.
            e.printStackTrace();
        }

    }

    /**
     * Updates the in-memory flag and the preference read by both Firebase classes; apply writes to
     * disk asynchronously.
     */
    private void setNotifySpeak(boolean enabled) {
        MainActivity.notifySpeak = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notify_speak", enabled);
        editor.apply();
    }

    private void enqueueSpeech(String text) {
        ttsQueue.add(text);
        startSpeaking();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Plugins are registered before the app's own channel handler is installed.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channel);
        channel.setMethodCallHandler(this::handleMethodCall);
    }

    /**
     * Records the language for onTtsReady and builds an engine only when none exists;
     * startSpeaking later replaces that engine.
     */
    void initTts(String lang) {
        this.language = lang;
        if (tts == null) {
            tts = new TextToSpeech(this, status -> onTtsLanguageReady(lang, status));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 1001 && resultCode == Activity.RESULT_OK )
        {
            // ScanQRActivity returns the scanned text in EXTRA_TEXT.
            String result = data.getStringExtra(Intent.EXTRA_TEXT);
            if(scanCallback != null)
                scanCallback.invoke(result);
        } else if (requestCode == 1001 && scanCallback != null) {
            // Left without a scan: the caller gets null instead of waiting.
            scanCallback.invoke(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets Firebase generate a token automatically.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        MainActivity.notifySpeak = prefs.getBoolean("notify_speak", false);
        if (notifySpeak) {
            // Called only when speech is on; otherwise language stays null and onTtsReady keeps
            // the engine's default language.
            this.initTts("vi");
        }
        Intent intent = getIntent();
        if( intent != null )
        {
            // Null when the activity was launched without data.
            initUri = intent.getData();
            // QR links of the app itself are opened right away instead of being handed to Flutter.
            if (initUri != null && (initUri.toString().startsWith("https://scanhub.example/api/qr")
                    || initUri.toString().startsWith("http://scanhub.example/api/qr"))) {
                LinkOpener.open(this, initUri.toString());
                initUri = null;
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (tts != null) {
            // Stops current speech before releasing the engine.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
}
