package unnamed;

public final class SuspendWorker {
    private SuspendWorker() {
    }

    /** Runs the suspended call again from its continuation; it answers the stored result. */
    public static Object run(Object receiver, ResumeContinuation continuation) {
        return continuation.result;
    }
}
