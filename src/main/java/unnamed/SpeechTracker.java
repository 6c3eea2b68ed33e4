package unnamed;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** The speech channel's state: the queued warnings and the engine that speaks them. */
public final class SpeechTracker {
    public final Context context;
    public final SpeechQueue queue = new SpeechQueue();
    public final LanguageState state = new LanguageState();
    public TextToSpeech tts;
    public boolean ready;
    /** True while the activity is resumed; warnings are refused otherwise. */
    public boolean foreground;
    /** True once the activity is destroyed and the engine shut down. */
    public boolean released;

    public SpeechTracker(Context context) {
        this.context = context;
    }

    /**
     * Hands every queued warning to the engine in its language, or in English with its English
     * text where the engine lacks that language.
     */
    public void speakNext(TextToSpeech tts) {
        WarningUtterance next;
        while ((next = queue.removeFirstOrNull()) != null) {
            String language = next.language;
            String text = next.text;
            if (tts.isLanguageAvailable(Locale.forLanguageTag(language)) < TextToSpeech.LANG_AVAILABLE) {
                language = "en";
                text = next.fallback;
            }
            // The engine keeps its language, so it is set again only when it changes.
            if (!language.equals(state.language)) {
                tts.setLanguage(Locale.forLanguageTag(language));
                state.update(language);
            }
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /** The language the engine was last set to; null until set and after release. */
    public static final class LanguageState {
        public Object language;

        public void update(Object language) {
            this.language = language;
        }
    }
}
