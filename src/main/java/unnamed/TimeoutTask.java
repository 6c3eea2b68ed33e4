package unnamed;

import lk.wst.vantrack.MainActivity;

/** Ends a single NFC scan still waiting for a card when its time is up, answering a null UID. */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public TimeoutTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finishNfcScan(null, null);
    }
}
