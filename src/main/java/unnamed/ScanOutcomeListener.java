package unnamed;

/**
 * The QR scan's other outcomes: mode 0 is registered as the canceled listener (answers null),
 * mode 1 as the failure listener (answers SCAN_UNAVAILABLE with the failure's message).
 */
public final class ScanOutcomeListener implements CanceledListener, ErrorListener {
    public final MethodResult result;
    public final int mode;

    public ScanOutcomeListener(MethodResult result, int mode) {
        this.result = result;
        this.mode = mode;
    }

    @Override
    public void onCanceled() {
        result.success(null);
    }

    @Override
    public void onError(Exception e) {
        result.error("SCAN_UNAVAILABLE", e.getMessage(), null);
    }
}
