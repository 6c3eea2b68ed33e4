package unnamed;

/** Stand-in for Google Play services' task executors: the one that runs listeners on the main thread. */
public final class TaskExecutorHolder {
    public static final MainThreadExecutor MAIN = new MainThreadExecutor();

    private TaskExecutorHolder() {
    }
}
