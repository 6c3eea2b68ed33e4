package unnamed;

/** Stand-in for Google Play services' task cancellation listener. */
public interface CanceledListener {
    void onCanceled();
}
