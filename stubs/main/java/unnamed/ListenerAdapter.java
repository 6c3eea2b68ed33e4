package unnamed;

/** Stand-in for Google Play services' success-listener adapter: passes the result to the callback it wraps. */
public final class ListenerAdapter implements ResultListener {
    public final int kind;
    public final ResultListener callback;

    public ListenerAdapter(int kind, ResultListener callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) {
        callback.onResult(result);
    }
}
