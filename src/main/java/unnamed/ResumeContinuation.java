/*
 * Holds the locals and result of a suspended call; continueWith stores the resumed value, sets the
 * sign bit of state and re-enters SuspendWorker.run with itself.
 */
package unnamed;

public final class ResumeContinuation extends ContinuationBase {
    public LocalFrame frame;
    public Object result;
    public SuspendReceiver context;
    public int state;

    public ResumeContinuation(Resumable continuation) {
        super(continuation);
    }

    @Override
    public final Object continueWith(Object obj) {
        this.result = obj;
        // Sets the top bit and keeps the lower bits of state.
        this.state |= Integer.MIN_VALUE;
        return SuspendWorker.run(null, this);
    }
}
