package unnamed;

import android.util.Log;

/** Logs errors; callers go on after it. */
public final class ErrorLogKt {
    private static final String TAG = "WSTVanTrack";

    private ErrorLogKt() {
    }

    public static void reportError(String message) {
        Log.e(TAG, message);
    }

    /** Logs the message followed by the value that was not valid. */
    public static void reportInvalid(Object value, String message) {
        Log.e(TAG, message + value);
    }
}
