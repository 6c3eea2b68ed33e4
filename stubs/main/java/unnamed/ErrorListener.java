package unnamed;

/** Stand-in for Google Play services' task failure listener. */
public interface ErrorListener {
    void onError(Exception e);
}
