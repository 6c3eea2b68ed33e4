package unnamed;

import android.content.Context;

import lk.wst.vantrack.TrackingService;

/**
 * The tracking service's work on its executor: 0 the periodic run every 15 s, 1 an end request,
 * 2 a pending end after a restart, 3 the start, 4 after a fix. Each one syncs the stored points.
 */
public final class TrackingTask implements Runnable {
    public final TrackingService service;
    public final int mode;

    public TrackingTask(TrackingService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            // The heartbeat keeps a running service counted alive while no fix comes.
            service.getSharedPreferences("wst_vantrack_tracking", Context.MODE_PRIVATE).edit()
                    .putLong("service_heartbeat", System.currentTimeMillis())
                    .apply();
        }
        service.syncLocations();
    }
}
