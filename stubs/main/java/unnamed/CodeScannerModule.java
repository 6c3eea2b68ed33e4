package unnamed;

/** Stand-in for the code scanner's optional Google Play services module, with its one feature. */
public final class CodeScannerModule implements OptionalModule {
    public static final CodeScannerModule INSTANCE = new CodeScannerModule();

    private static final ApiFeature SCANNER = new ApiFeature();

    private CodeScannerModule() {
    }

    @Override
    public ApiFeature[] getOptionalFeatures() {
        return new ApiFeature[]{SCANNER};
    }
}
