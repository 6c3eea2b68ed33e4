package unnamed;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.SystemClock;

import lk.wst.vantrack.MainActivity;

/**
 * Reader-mode callback: mode 0 answers the waiting single scan, mode 1 sends each card's UID to
 * the NFC event channel. Tags arrive on a binder thread; both answer on the main thread.
 */
public final class NfcReaderCallback implements NfcAdapter.ReaderCallback {
    /** The same card read again within this time is dropped in continuous reading. */
    private static final long REPEAT_MS = 3000;

    public final MainActivity activity;
    public final int mode;

    public NfcReaderCallback(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        byte[] id = tag.getId();
        StringBuilder hex = new StringBuilder();
        if (id != null) {
            for (byte b : id) hex.append(String.format("%02X", b));
        }
        String uid = hex.length() == 0 ? null : hex.toString();
        if (mode == 0) {
            activity.handler.post(() -> {
                if (uid == null) activity.finishNfcScan(null, "The card has no readable ID.");
                else activity.finishNfcScan(uid, null);
            });
            return;
        }
        activity.handler.post(() -> {
            if (uid == null || !activity.nfcReadingActive) return;
            long now = SystemClock.elapsedRealtime();
            if (uid.equals(activity.lastNfcUid) && now - activity.lastNfcReadTime < REPEAT_MS) return;
            activity.lastNfcUid = uid;
            activity.lastNfcReadTime = now;
            EventSink sink = activity.eventSink;
            if (sink != null) sink.success(uid);
        });
    }
}
