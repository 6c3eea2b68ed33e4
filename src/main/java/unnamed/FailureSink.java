package unnamed;

/** Takes a failure and its context. */
public interface FailureSink {
    void fail(Object failure, Object context);
}
