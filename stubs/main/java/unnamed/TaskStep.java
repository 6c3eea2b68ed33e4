package unnamed;

/**
 * Stand-in for two Google Play services lambdas: the module availability remote call (client and
 * request), which the stand-in ModuleClient never runs, and continuation 27, which starts the code
 * scan once the module availability check has succeeded.
 */
public final class TaskStep {
    public final int kind;
    public final CodeScannerClient scanner;
    public final ModuleClient client;
    public final FeatureRequest request;

    public TaskStep(int kind, CodeScannerClient scanner) {
        this.kind = kind;
        this.scanner = scanner;
        this.client = null;
        this.request = null;
    }

    public TaskStep(ModuleClient client, FeatureRequest request) {
        this.kind = 0;
        this.scanner = null;
        this.client = client;
        this.request = request;
    }

    /** The task that continues from the previous task's result. */
    TaskImpl then(Object previousResult) {
        return scanner.startScan();
    }
}
