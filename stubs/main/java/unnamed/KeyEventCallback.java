package unnamed;

/** Stand-in for Flutter's key event response callback: told whether the UI handled the key event. */
public interface KeyEventCallback {
    void onHandled(boolean handled);
}
