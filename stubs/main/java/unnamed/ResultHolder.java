package unnamed;

/** Stand-in for the Flutter location plugin's holder of the pending channel result. */
public final class ResultHolder {
    public Object result;
}
