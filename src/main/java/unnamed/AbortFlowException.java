package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Signals that a flow was aborted and no more elements are needed.
 * Carries no stack trace.
 */
public final class AbortFlowException extends CancellationException {
    /**
     * Transient, so it is left out when the exception is serialized.
     */
    public final transient Object collector;

    public AbortFlowException(FlowCollector collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Skipping the stack walk keeps this cheap to throw for ordinary early termination.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
