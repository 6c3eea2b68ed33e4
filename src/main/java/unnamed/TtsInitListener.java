package unnamed;

import android.speech.tts.TextToSpeech;

/** Told when the speech engine is up: speaks what waits, or drops it when the engine failed. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SpeechTracker tracker;

    public TtsInitListener(SpeechTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onInit(int status) {
        // After release the engine is gone and the queue already empty.
        if (tracker.released) {
            return;
        }
        if (status == TextToSpeech.SUCCESS) {
            tracker.ready = true;
            TextToSpeech tts = tracker.tts;
            if (tts != null) {
                tracker.speakNext(tts);
            }
        } else {
            tracker.queue.clear();
        }
    }
}
