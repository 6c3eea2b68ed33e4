package unnamed;

import android.location.Location;

/** Stand-in for the Flutter location plugin's listener that takes a position or an error code. */
public interface LocationReceiver {
    void onLocation(Location location);

    void onError(int errorCode);
}
