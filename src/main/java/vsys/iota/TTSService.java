/*
 * Background service that speaks texts handed to it in intents; FirebaseBroadcastReceiver starts
 * it with a message body in EXTRA_TEXT. onStartCommand queues each text, and startSpeaking builds
 * a new engine whose init callback speaks one text, while the listener's onDone starts the next.
 * The language is fixed to "vi" in onCreate. A speaking flag keeps a second engine from being
 * built while one is busy.
 */
package vsys.iota;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;

import util.MainThread;

public class TTSService extends Service {
    private TextToSpeech tts;

    /**
     * Set once in onCreate through initTts, before any onStartCommand.
     */
    private String language;
    /**
     * True from startSpeaking until onDone, onError or a failed engine start clears it.
     */
    private boolean speaking = false;
    private Queue<String> pendingSpeech = new ArrayDeque<>();

    private void onTtsLanguageInit (String lang, int status)
    {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = new Locale(lang);
            tts.setLanguage(locale);
        }
    }

    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Polled only once the engine works, so a failed start keeps the text queued.
            String s = pendingSpeech.poll();
            // onCreate has run by now, so language is always "vi" here.
            onTtsLanguageInit(language, status);
            // Before API 15 there is no progress listener, so only the first queued text is
            // spoken.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // The next queued text is started only after this utterance finishes, on
                        // the main thread, which owns the queue.
                        MainThread.run(() -> {
                            speaking = false;
                            if (!pendingSpeech.isEmpty()) {
                                startSpeaking();
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        MainThread.run(() -> speaking = false);
                    }
                });
            }
            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // TTS plays on the music stream by default, so that stream is unmuted before speaking.
            amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Every utterance of this service uses the same id; the listener ignores ids.
                String myUtteranceID = "" + this.hashCode();
                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");

                if ( tts != null ) {
                    // QUEUE_FLUSH drops whatever the engine still had, so pendingSpeech alone sets
                    // the order.
                    tts.speak(s, TextToSpeech.QUEUE_FLUSH, bundle, myUtteranceID);
                }
            } else {
                //noinspection deprecation
                HashMap<String, String> map = new HashMap<>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                if ( tts != null ) {
                    tts.speak(s, TextToSpeech.QUEUE_FLUSH, map);
                }
            }
        } else {
            // Clearing the flag lets the next onStartCommand retry; the text stays queued.
            speaking = false;
        }
    }

    private void startSpeaking() {
        if (speaking) {
            // The text already queued is picked up later by the onDone chain.
            return;
        }

        speaking = true;
        // Each call shuts down tts and replaces it with a new engine; onTtsInit speaks once it is
        // ready.
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(this, this::onTtsInit);

    }

    /**
     * Builds an engine only when none exists, to apply the language; startSpeaking replaces it on
     * the first text.
     */
    void initTts(String lang) {
        this.language = lang;
        if (tts == null) {
            tts = new TextToSpeech(this, (status) -> onTtsLanguageInit(lang, status));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.initTts("vi");
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            // Releases whichever engine startSpeaking or initTts left.
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent, with nothing to speak.
        if (intent == null) {
            return START_STICKY;
        }
        Log.w(this.getPackageName(), intent.getStringExtra(Intent.EXTRA_TEXT));
        // Texts are queued in arrival order; one that arrives while speaking waits for onDone.
        pendingSpeech.add(intent.getStringExtra(Intent.EXTRA_TEXT));
        startSpeaking();
        // START_STICKY asks the system to recreate the service after it is killed, and then it
        // receives a null intent.
        return START_STICKY;
    }
}
