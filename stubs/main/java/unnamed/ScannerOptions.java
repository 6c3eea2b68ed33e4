package unnamed;

/** Stand-in for the Google Play services code scanner's options: the barcode formats to look for. */
public final class ScannerOptions {
    public final int formats;

    public ScannerOptions(int formats) {
        this.formats = formats;
    }
}
