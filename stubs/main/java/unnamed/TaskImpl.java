package unnamed;

import java.util.concurrent.Executor;

/**
 * Stand-in for Google Play services' task: completes once, with a result, a failure or a
 * cancellation, and then runs each queued listener once on its executor.
 */
public final class TaskImpl {
    public final ListenerQueue listeners = new ListenerQueue();
    Object result;
    Exception exception;
    boolean canceled;
    private volatile boolean complete;

    public void setResult(Object result) {
        synchronized (this) {
            checkNotComplete();
            this.result = result;
            complete = true;
        }
        flushIfComplete();
    }

    public void setException(Exception exception) {
        synchronized (this) {
            checkNotComplete();
            this.exception = exception;
            complete = true;
        }
        flushIfComplete();
    }

    public void cancel() {
        synchronized (this) {
            checkNotComplete();
            canceled = true;
            complete = true;
        }
        flushIfComplete();
    }

    private void checkNotComplete() {
        if (complete) throw new IllegalStateException("Task is already complete");
    }

    public boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    public Object getResult() {
        return result;
    }

    public void addSuccessListener(Executor executor, ResultListener listener) {
        listeners.add(new ListenerEntry(executor, listener));
        flushIfComplete();
    }

    /** Once complete, hands every queued listener (each taken off the queue) this task. */
    public void flushIfComplete() {
        if (!complete) return;
        for (ListenerEntry entry; (entry = listeners.poll()) != null; ) entry.onComplete(this);
    }
}
