package unnamed;

/** Stand-in for the Google Play services code scanner's exception, with its error code. */
public final class ScannerException extends Exception {
    public final int code;

    public ScannerException(String message, int code) {
        super(message);
        this.code = code;
    }
}
