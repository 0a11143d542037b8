package info.archana.tapkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Says a piece of text out loud with {@link TextToSpeech}.
 */
final class Announce {

    private Announce() {}

    /** Speak {@code text}. Never throws and never blocks the caller. */
    static void say(final Context context, final String text) {
        // Null or blank text returns at once, so no engine is ever created for nothing to say.
        if (context == null || text == null || text.trim().isEmpty()) return;
        final Context app = context.getApplicationContext();

        // Create the engine on the main thread; callers may be on any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A one-element array lets the init listener reach the engine that is still
                    // being constructed when the listener is defined.
                    final TextToSpeech[] tts = new TextToSpeech[1];
                    tts[0] = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            // On a failed init the engine is released straight away, since nothing
                            // will be spoken.
                            if (status != TextToSpeech.SUCCESS) {
                                shutdown(tts[0]);
                                return;
                            }
                            try {
                                // Prefer English (India); fall back to UK English
                                // when the engine lacks it.
                                int ok = tts[0].setLanguage(new Locale("en", "IN"));
                                if (ok == TextToSpeech.LANG_MISSING_DATA
                                        || ok == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    tts[0].setLanguage(Locale.UK);
                                }
                                // QUEUE_ADD keeps anything already queued on this engine rather
                                // than cutting it off.
                                tts[0].speak(text, TextToSpeech.QUEUE_ADD, null, "tapkit-announce");

                                // Release the engine once it has certainly finished,
                                // judged from the text length with a generous floor.
                                long free = Math.max(3000, text.length() * 90L);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        shutdown(tts[0]);
                                    }
                                }, free);
                            } catch (Exception e) {
                                shutdown(tts[0]);
                            }
                        }
                    });
                } catch (Exception ignored) {
                    // speech is a convenience, never the reason a tap fails
                }
            }
        });
    }

    /**
     * Every path that creates an engine ends here, so each one is stopped and shut down exactly
     * once unless creation itself throws.
     */
    private static void shutdown(TextToSpeech tts) {
        if (tts == null) return;
        try {
            tts.stop();
            tts.shutdown();
        } catch (Exception ignored) {}
    }
}
