package unnamed;

import android.content.Context;

/**
 * Stand-in for the Google Play services code scanner, whose camera UI is a device. startScan
 * leaves its task in {@link #pendingScan}; the host side (the start, a test) finishes the scan
 * with pendingScan.setResult(text) or cancels it with pendingScan.cancel().
 */
public final class CodeScannerClient {
    /** The hook: the task of the last scan started. */
    public static TaskImpl pendingScan;

    public final Context context;
    public final ScannerOptions options;

    public CodeScannerClient(Context context, ScannerOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Play services' usage log; nothing is recorded here. */
    public void recordEvent(int event, long elapsedRealtime, long currentTime) {
    }

    TaskImpl startScan() {
        pendingScan = new TaskImpl();
        return pendingScan;
    }
}
