package unnamed;

/** Answers a finished QR scan with the code's raw text. */
public final class ScanResultCallback implements ResultListener {
    public final MethodResult result;

    public ScanResultCallback(MethodResult result) {
        this.result = result;
    }

    @Override
    public void onResult(Object scanned) {
        result.success((String) scanned);
    }
}
