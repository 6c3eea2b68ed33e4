/*
 * Robolectric tests of the "speech" channel: warnings spoken through TextToSpeech, internet checks
 * and the settings panel. speakWarning accepts or refuses each warning, holds up to two until the
 * engine finishes starting, and falls back to the English text when the engine lacks the language.
 * setUp keeps the music stream audible because a muted stream makes speakWarning refuse.
 */
package lk.wst.vantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        audio = activity.getSystemService(AudioManager.class);
        // Volume 5 of the music stream counts as audible; volume 0 makes speakWarning refuse.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    private Object speak(String text, String fallback, String language) {
        Map<String, Object> args = new HashMap<>();
        args.put("text", text);
        args.put("englishFallback", fallback);
        args.put("language", language);
        // The reply value is a Boolean: true when the warning was accepted, false when refused.
        return Reply.call(activity, "speech", "speakWarning", args).value;
    }

    @Test
    public void speaksWarningsInTheirLanguageOnceReadyElseInEnglish() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("si"));
        // Sinhala and English are marked available in the engine; Tamil is not.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // Surrounding spaces are trimmed, so " si one " is spoken as "si one".
        assertEquals(true, speak(" si one ", "en one", "si"));
        assertEquals(true, speak("si two", "en two", "si"));
        // At most two wait for the engine.
        assertEquals(false, speak("si three", "en three", "si"));
        ShadowTextToSpeech engine = shadowOf(activity.speechTracker.tts);
        // Nothing is spoken before the engine reports that it is ready.
        assertNull(engine.getLastSpokenText());

        // Reporting SUCCESS to the engine's init listener speaks the waiting warnings in the order
        // they arrived and sets the language to Sinhala.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("si one", "si two"), engine.getSpokenTextList());
        assertEquals("si", engine.getCurrentLanguage().getLanguage());

        // Tamil is missing from the engine: the English text is spoken in English.
        assertEquals(true, speak("ta text", "en text", "ta"));
        assertEquals("en text", engine.getLastSpokenText());
        // The fallback also switches the engine's language to English, not just the text.
        assertEquals(Locale.ENGLISH, engine.getCurrentLanguage());

        controller.pause().stop().destroy();
        // Destroying the activity shuts the engine down.
        assertTrue(engine.isShutdown());
    }

    @Test
    public void refusesInvalidMutedAndBackgroundWarnings() {
        // Text that is only whitespace is refused.
        assertEquals(false, speak("   ", "en", "si"));
        // A string of 261 NUL characters turned into 261 "a"s; text this long is refused.
        assertEquals(false, speak(new String(new char[261]).replace('\0', 'a'), "en", "si"));
        // "fr" is refused outright, unlike Tamil, which falls back to English.
        assertEquals(false, speak("text", "en", "fr"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertEquals(false, speak("text", "en", "si"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        controller.pause();
        assertEquals(false, speak("text", "en", "si"));
        // A warning refused while paused never creates an engine, so tts stays null.
        assertNull(activity.speechTracker.tts);
    }

    @Test
    public void internetIsAvailableOnlyOnAValidatedInternetNetwork() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // A network with only the INTERNET capability does not count as internet.
        assertEquals(false, Reply.call(activity, "speech", "isInternetAvailable", null).value);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Adding VALIDATED to the same capabilities makes it count.
        assertEquals(true, Reply.call(activity, "speech", "isInternetAvailable", null).value);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network info the answer is false again, even with those capabilities set.
        assertEquals(false, Reply.call(activity, "speech", "isInternetAvailable", null).value);
    }

    @Test
    public void opensTheInternetPanel() {
        assertEquals(true, Reply.call(activity, "speech", "openInternetSettings", null).value);
        // The reply is true, and the started intent carries the internet connectivity panel
        // action.
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
