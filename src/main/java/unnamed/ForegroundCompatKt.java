package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompatKt {
    private static final int NOTIFICATION_ID = 4201;

    private ForegroundCompatKt() {
    }

    /** Runs the service in the foreground as a location service. */
    public static void startLocationForeground(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
