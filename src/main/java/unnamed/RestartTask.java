package unnamed;

import lk.wst.vantrack.MainActivity;

/**
 * Registers reader mode again while continuous reading is on; while registration fails it tries
 * again after SCAN_RESTART_MS, at most MAX_RETRIES times (counted in scanRetries).
 */
public final class RestartTask implements Runnable {
    private static final int MAX_RETRIES = 3;

    public final int kind;
    public final MainActivity activity;

    public RestartTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.nfcReadingActive || activity.enableNfcReader()) return;
        if (activity.scanRetries < MAX_RETRIES) {
            activity.scanRetries++;
            activity.handler.postDelayed(this, MainActivity.SCAN_RESTART_MS);
        }
    }
}
