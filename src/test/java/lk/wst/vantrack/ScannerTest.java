/*
 * Robolectric tests of the "scanner" channel: one-shot NFC scans, continuous NFC reading over the
 * "nfc" event channel, QR scans through the code scanner task, and scan feedback. start builds a
 * fresh activity with NFC reported present and enabled. tag feeds a mock card to the adapter and
 * runs the main looper, so replies the app posts are delivered before the assertions run.
 */
package lk.wst.vantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToneGenerator;

import unnamed.CodeScannerClient;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private MainActivity activity;
    private NfcAdapter adapter;

    @Before
    public void start() {
        // setup() runs onCreate, which registers the channels that Reply.call looks up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The NFC system feature is set before the default adapter is fetched.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
    }

    private void tag(int... id) {
        byte[] bytes = new byte[id.length];
        // Each int is narrowed to a byte, so 0xA1 is stored as -95 but is still expected back as
        // "A1".
        for (int i = 0; i < id.length; i++) bytes[i] = (byte) id[i];
        // The mock tag has no technologies and no extras; only its id bytes matter to these tests.
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(bytes, new int[0], new Bundle[0], 0));
        idle(0);
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's fake clock by ms and runs every task that falls due
        // in that time, including delayed timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void singleScanAnswersOneCardOrNull() {
        Reply scan = Reply.call(activity, "scanner", "nfc", null);
        // A second scan while one is waiting is refused at once, and the first stays unanswered.
        assertEquals("SCAN_BUSY", Reply.call(activity, "scanner", "nfc", null).errorCode);
        assertFalse(scan.answered);
        tag(0x04, 0xA1, 0x0F);
        // The id comes back as uppercase hex, two digits per byte: 0x04, 0xA1, 0x0F gives
        // "04A10F". Answering also ends reader mode.
        assertEquals("04A10F", scan.value);
        assertFalse(shadowOf(adapter).isInReaderMode());

        Reply blank = Reply.call(activity, "scanner", "nfc", null);
        tag();
        // A card with an empty id fails the scan instead of answering with an empty string.
        assertEquals("SCAN_UNAVAILABLE", blank.errorCode);

        Reply late = Reply.call(activity, "scanner", "nfc", null);
        // 29 s is not enough to end the scan. One more second, 30 s in all, answers it with null.
        idle(29000);
        assertFalse(late.answered);
        idle(1000);
        assertTrue(late.answered);
        assertNull(late.value);

        Reply cancelled = Reply.call(activity, "scanner", "nfc", null);
        // cancel answers its own call and also answers the waiting scan with null.
        assertTrue(Reply.call(activity, "scanner", "cancel", null).answered);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);

        ShadowNfcAdapter.setNfcHardwareExists(false);
        // With no NFC hardware reported, nfc fails at once instead of waiting.
        assertEquals("NFC_UNAVAILABLE", Reply.call(activity, "scanner", "nfc", null).errorCode);
    }

    @Test
    public void continuousReadingSendsEachNewCardUntilStopped() {
        List<Object> uids = new ArrayList<>();
        // The list's add method is the sink, so each UID the app sends is appended in order.
        activity.eventChannels.get("lk.wst.vantrack/nfc").onListen(null, uids::add);
        assertEquals(Boolean.TRUE, Reply.call(activity, "scanner", "nfcStart", null).value);
        tag(0x11);
        tag(0x11);
        tag(0xBE, 0xEF);
        // The same card read twice in a row is sent once, and a different card is sent at once.
        assertEquals(List.of("11", "BEEF"), uids);
        idle(5000);
        tag(0xBE, 0xEF);
        // After 5 s have passed, the same card is sent again.
        assertEquals(List.of("11", "BEEF", "BEEF"), uids);

        // The restart registers again, retrying every 250 ms while NFC is off.
        adapter.disableReaderMode(activity);
        shadowOf(adapter).setEnabled(false);
        // Regaining window focus restarts reader mode, which is the restart that retries.
        activity.onWindowFocusChanged(true);
        // Two retry periods with NFC off leave reader mode off.
        idle(500);
        shadowOf(adapter).setEnabled(true);
        // One 250 ms retry after NFC comes back is enough to register again.
        idle(250);
        assertTrue(shadowOf(adapter).isInReaderMode());

        assertTrue(Reply.call(activity, "scanner", "nfcStop", null).answered);
        assertFalse(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).setEnabled(false);
        // Starting while NFC is off fails and leaves continuous reading marked inactive.
        assertEquals("NFC_UNAVAILABLE", Reply.call(activity, "scanner", "nfcStart", null).errorCode);
        assertFalse(activity.nfcReadingActive);
    }

    @Test
    public void qrNeedsRecentPlayServicesAndAnswersTheScannedText() {
        Reply missing = Reply.call(activity, "scanner", "qr", null);
        // The availability check answers only after the looper runs, so idle(0) comes before the
        // assertion.
        idle(0);
        assertEquals("SCAN_UNAVAILABLE", missing.errorCode);

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // The test expects this version code to be recent enough for qr to start a scan.
        gms.versionCode = 221500000;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        Reply scanned = Reply.call(activity, "scanner", "qr", null);
        idle(0);
        assertFalse(scanned.answered);
        // pendingScan is the task of the last scan started. Setting its result and running the
        // looper carries the text back to the waiting reply.
        CodeScannerClient.pendingScan.setResult("TRIP-42");
        idle(0);
        assertEquals("TRIP-42", scanned.value);

        Reply cancelled = Reply.call(activity, "scanner", "qr", null);
        idle(0);
        CodeScannerClient.pendingScan.cancel();
        idle(0);
        assertTrue(cancelled.answered);
        // A cancelled scan answers null rather than an error.
        assertNull(cancelled.value);
    }

    @Test
    public void feedbackPlaysToneAndVibrates() {
        assertTrue(Reply.call(activity, "scanner", "feedback", Map.of("kind", "success")).answered);
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        // A "success" feedback is expected to play tone type 25 for 130 ms and vibrate for 45 ms.
        assertEquals(25, tone.type());
        assertEquals(Duration.ofMillis(130), tone.duration());
        assertEquals(45, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
