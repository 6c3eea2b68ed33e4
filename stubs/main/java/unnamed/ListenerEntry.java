package unnamed;

import java.util.concurrent.Executor;

/**
 * Stand-in for Google Play services' task listeners: a success, failure or cancellation listener
 * and the executor it runs on, or a continuation that feeds the next task. A continuation passes
 * a failure or cancellation on; on success it runs its step (no step: passes the result on) and
 * completes the next task as the task the step returns completes.
 */
public final class ListenerEntry {
    private static final int CONTINUATION = 0, CANCELED = 1, FAILED = 2, SUCCEEDED = 3;

    public final Executor executor;
    private final int role;
    private final Object listener;
    private final TaskImpl next;

    public ListenerEntry(Executor executor, TaskStep step, TaskImpl next) {
        this(executor, CONTINUATION, step, next);
    }

    public ListenerEntry(Executor executor, CanceledListener listener) {
        this(executor, CANCELED, listener, null);
    }

    public ListenerEntry(Executor executor, ErrorListener listener) {
        this(executor, FAILED, listener, null);
    }

    public ListenerEntry(Executor executor, ResultListener listener) {
        this(executor, SUCCEEDED, listener, null);
    }

    private ListenerEntry(Executor executor, int role, Object listener, TaskImpl next) {
        this.executor = executor;
        this.role = role;
        this.listener = listener;
        this.next = next;
    }

    /** Runs the listener on its executor if the completed task's outcome is the one it waits for. */
    void onComplete(TaskImpl task) {
        if (role == CONTINUATION) {
            executor.execute(() -> chain(task));
        } else if (task.canceled) {
            if (role == CANCELED) executor.execute(((CanceledListener) listener)::onCanceled);
        } else if (task.exception != null) {
            if (role == FAILED) executor.execute(() -> ((ErrorListener) listener).onError(task.exception));
        } else if (role == SUCCEEDED) {
            executor.execute(() -> ((ResultListener) listener).onResult(task.result));
        }
    }

    private void chain(TaskImpl task) {
        if (task.canceled) {
            next.cancel();
        } else if (task.exception != null) {
            next.setException(task.exception);
        } else if (listener == null) {
            next.setResult(task.result);
        } else {
            TaskImpl inner = ((TaskStep) listener).then(task.result);
            inner.listeners.add(new ListenerEntry(Runnable::run, null, next));
            inner.flushIfComplete();
        }
    }
}
