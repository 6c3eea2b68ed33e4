package unnamed;

/** Stand-in for Google Play services' task success listener. */
public interface ResultListener {
    void onResult(Object result);
}
