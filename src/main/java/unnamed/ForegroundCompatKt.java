package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import lk.wst.vantrack.TrackingService;

public final class ForegroundCompatKt {
    private ForegroundCompatKt() {
    }

    /** Runs the service in the foreground as a location service. */
    public static void startLocationForeground(Service service, Notification notification) {
        service.startForeground(TrackingService.NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
