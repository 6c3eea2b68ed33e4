package unnamed;

/** Stand-in for the Flutter location plugin's callback that a pending request's result goes to. */
public interface PendingCallback {
    void deliver(Object result);
}
