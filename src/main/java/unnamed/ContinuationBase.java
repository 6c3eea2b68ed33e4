package unnamed;

/** Base of the continuations of suspending calls: keeps the continuation to resume on completion. */
public abstract class ContinuationBase {
    public final Resumable completion;

    public ContinuationBase(Resumable completion) {
        this.completion = completion;
    }

    /** Resumes the suspended call with the given result. */
    public abstract Object continueWith(Object result);
}
