package app.torvelix.fawz.auto;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * The car's voice, using the phone's own speech engine. Speaks English or
 * Arabic only and runs a callback once each utterance ends.
 */
final class CarVoice {

    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private boolean ready, failed;
    private int seq;
    private String doneId;
    private Runnable done;
    private String pendingText;
    private Runnable pendingDone;
    private boolean pendingArabic;

    CarVoice(Context ctx) {
        // The init callback's work is posted to the main thread, the same thread where finish
        // callbacks run.
        tts = new TextToSpeech(ctx.getApplicationContext(), status -> main.post(() -> {
            ready = status == TextToSpeech.SUCCESS;
            failed = !ready;
            if (ready) {
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String u) { }
                    @Override public void onDone(String u) { finish(u); }
                    @Override public void onError(String u) { finish(u); }
                    @Override public void onStop(String u, boolean i) { finish(u); }
                });
            }
            // Text held before init is replayed here; if init failed, say() sees failed and only
            // runs the callback.
            if (pendingText != null) {
                String t = pendingText;
                Runnable d = pendingDone;
                pendingText = null; pendingDone = null;
                say(t, pendingArabic, d);
            }
        }));
    }

    /** Runs the pending callback on the main thread, only for the current
     *  utterance and only once. */
    private void finish(String u) {
        main.post(() -> {
            // The id check ignores finishes for older utterances. Clearing done means the callback
            // runs once, even if onDone and the timed guard both fire.
            if (u != null && u.equals(doneId) && done != null) {
                Runnable d = done;
                done = null;
                d.run();
            }
        });
    }

    /** Speaks the text and runs {@code after} when done. Text given before
     *  the engine is ready is held until it is; a timed guard makes sure the
     *  callback still runs if the engine never reports back. */
    void say(String text, boolean arabic, Runnable after) {
        if (failed || tts == null || text == null || text.isEmpty()) {
            if (after != null) main.post(after);
            return;
        }
        // Only the latest held text is kept; a later call before init replaces the earlier text
        // and its callback.
        if (!ready) {
            pendingText = text;
            pendingArabic = arabic;
            pendingDone = after;
            return;
        }
        Locale lang = arabic ? new Locale("ar") : Locale.ENGLISH;
        // Negative results mean the language is missing data or unsupported.
        if (tts.isLanguageAvailable(lang) < 0) {
            // Never speak with a wrong-language voice; just run the callback.
            if (after != null) main.post(after);
            return;
        }
        tts.setLanguage(lang);
        // A fresh id per utterance lets finish() tell this utterance from earlier ones.
        String id = "fawzcar-" + (++seq);
        done = after;
        doneId = id;
        // QUEUE_FLUSH cuts off any current utterance; its onStop carries the old id and is
        // ignored.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), id)
                != TextToSpeech.SUCCESS) {
            finish(id);
            return;
        }
        // For example, 50 characters gives 4000 + 50 * 140 = 11000 ms.
        long guard = 4000L + text.length() * 140L;
        main.postDelayed(() -> finish(id), guard);
    }

    void stop() {
        if (tts != null) tts.stop();
    }

    /**
     * After release, say() finds tts null and only runs the callback.
     */
    void release() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
