/*
 * Robolectric tests of trip tracking, run against a local TrackingApiServer that expects the token
 * "tok". startTracking on the "tracking" channel records the trip and sends an intent to
 * TrackingService. deliver passes that intent to the service, fix advances the clock and simulates
 * a GPS fix, and drain waits for the service's uploads. The tests cover recording with an 8 s
 * minimum gap, upload, ending a trip, keeping points while the token is refused, config checks,
 * restart on boot and the notification permission request.
 */
package lk.wst.vantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.TrackingApiServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final String START = "lk.wst.vantrack.START_TRACKING";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private MainActivity activity;
    private TrackingApiServer server;
    private ServiceController<TrackingService> service;
    private long fixNanos;

    @Before
    public void setUp() throws Exception {
        // A location permission and an enabled GPS provider are needed for the service to receive
        // the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        server = new TrackingApiServer("tok");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Tests that never call deliver have no service to destroy.
            service.destroy();
        }
        server.stop();
    }

    private Reply start(String token) {
        Map<String, Object> args = new HashMap<>();
        args.put("tripId", "T1");
        args.put("trackingToken", token);
        args.put("baseUrl", server.baseUrl + "/");
        args.put("routeName", "Route 7");
        args.put("vehicleNo", "NB-1234");
        return Reply.call(activity, "tracking", "startTracking", args);
    }

    private Map<?, ?> status() {
        return (Map<?, ?>) Reply.call(activity, "tracking", "status", null).value;
    }

    /** Runs the service with the intent the app sent last, as Android would. */
    private void deliver(String action) {
        // Taking the next started-service intent also checks that the app sent exactly this
        // command.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        // The first delivery creates the service. Later ones reuse the same instance with the new
        // intent, like a command sent to a running service.
        service = service == null
                ? Robolectric.buildService(TrackingService.class, sent).create()
                : service.withIntent(sent);
        service.startCommand(0, 1);
    }

    /** A GPS fix the given seconds after the last one (the location manager's own clock apart). */
    private void fix(double latitude, int seconds) {
        // The main looper clock advances by the given seconds; this is the gap the service
        // compares against its 8 s minimum.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(79.86);
        // 10 m/s is expected back as 36 km/h.
        fix.setSpeed(10f);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Each fix's elapsed-realtime stamp moves a fixed 60 s ahead, whatever the seconds
        // argument is.
        fix.setElapsedRealtimeNanos(fixNanos += 60_000_000_000L);
        shadowOf(locations).simulateLocation(fix);
        // Running the looper delivers the simulated fix to the service's listener.
        ShadowLooper.idleMainLooper();
    }

    private String notificationText() {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Waits until the service's executor has run the work queued so far (the syncs). */
    private void drain() throws Exception {
        // The wait is bounded at 10 s, so a stuck upload throws a TimeoutException instead of
        // hanging the test.
        service.get().executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void tripIsRecordedUploadedAndEnded() throws Exception {
        // startTracking answers with the trip state right away, before the service has run.
        Map<?, ?> started = (Map<?, ?>) start("tok").value;
        assertEquals(true, started.get("active"));
        assertEquals("TRACKING", started.get("status"));
        deliver(START);
        fix(6.91, 10); // the fake clock starts near 0, under 8 s
        drain();
        assertEquals(1, server.points("T1").size());
        fix(6.92, 1); // under 8 s after the last fix: dropped
        // 1 + 9 = 10 s after the 6.91 fix, which is past the 8 s minimum, so this fix is kept.
        fix(6.93, 9);
        drain();
        assertEquals(0, status().get("queueCount"));
        List<JSONObject> points = server.points("T1");
        assertEquals(2, points.size());
        JSONObject first = points.get(0);
        assertEquals(6.93, points.get(1).getDouble("latitude"), 0);
        // speedKph is the fix's 10 m/s times 3.6, which is 36.
        assertEquals(36.0, first.getDouble("speedKph"), 1e-6);
        assertEquals(5.0, first.getDouble("accuracyM"), 0);
        // No bearing was set on the fixes, so heading is sent as JSON null.
        assertTrue(first.isNull("heading"));
        assertTrue(first.getLong("sequenceNo") < points.get(1).getLong("sequenceNo"));
        // recordedAt is UTC ISO-8601 with milliseconds; the 12 characters after the T are
        // HH:mm:ss.SSS.
        assertTrue(first.getString("recordedAt").matches("\\d{4}-\\d\\d-\\d\\dT[\\d:.]{12}Z"));
        assertTrue((Long) status().get("lastSync") > 0);

        Map<?, ?> ending = (Map<?, ?>) Reply.call(activity, "tracking", "requestEnd", null).value;
        // requestEnd only marks the end as pending; the service finishes it when END_TRACKING
        // arrives.
        assertEquals(true, ending.get("pendingEnd"));
        deliver("lk.wst.vantrack.END_TRACKING");
        drain();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(server.ended("T1"));
        // Ending reports the trip ended to the server, removes the foreground notification and
        // stops the service itself.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(false, status().get("active"));
        assertEquals("STOPPED", status().get("status"));
    }

    @Test
    public void refusedTokenKeepsPointsUntilAccepted() throws Exception {
        start("old");
        deliver(START);
        // The server refuses the token "old", so the first upload fails.
        fix(7.00, 10);
        drain();
        assertEquals("Sign-in expired \u2014 saved locations kept \u00b7 Route 7 \u00b7 NB-1234",
                notificationText());
        assertEquals("AUTH_ERROR", status().get("status"));
        // The refused point stays queued instead of being dropped.
        assertEquals(1, status().get("queueCount"));
        assertTrue(server.points("T1").isEmpty());
        // More fixes than one batch holds, all kept, then sent in order once the token is good.
        for (int i = 1; i < 23; i++) {
            // Latitudes 7.01 to 7.22, each 9 s after the last, so all 22 are kept, giving 23
            // queued points.
            fix(7 + i / 100.0, 9);
        }
        // Starting again with the accepted token and delivering START again sends the whole queue.
        start("tok");
        deliver(START);
        drain();
        assertEquals(0, status().get("queueCount"));
        assertEquals("TRACKING", status().get("status"));
        List<JSONObject> points = server.points("T1");
        assertEquals(23, points.size());
        for (int i = 0; i < 23; i++) {
            // Points arrive in recording order: point i has latitude 7 + i/100.
            assertEquals(7 + i / 100.0, points.get(i).getDouble("latitude"), 1e-9);
        }
    }

    @Test
    public void incompleteConfigurationIsRefused() {
        // A blank token is refused before any service is started and before the trip becomes
        // active.
        assertEquals("INVALID_TRACKING_CONFIG", start(" ").errorCode);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(false, status().get("active"));
    }

    @Test
    public void bootStartsServiceOnlyWhileTripActive() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        // With no active trip, boot starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        start("tok");
        // Discards the START intent so that deliver sees the one the boot broadcast sent.
        shadowOf(app).getNextStartedService();
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        deliver("lk.wst.vantrack.ENSURE_TRACKING");
        // The service keeps running after ENSURE_TRACKING and shows the active-trip notification.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Trip tracking is active \u00b7 Route 7 \u00b7 NB-1234", notificationText());
    }

    @Test
    public void notificationPermissionIsAnsweredFromRequestResult() {
        Reply first = Reply.call(activity, "tracking", "requestNotificationPermission", null);
        // The call stays open until the permission result arrives.
        assertFalse(first.answered);
        // The test expects request code 4202.
        assertEquals(4202, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Only one request at a time.
        assertEquals(false, Reply.call(activity, "tracking", "requestNotificationPermission", null).value);
        activity.onRequestPermissionsResult(4202, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{0});
        assertEquals(true, first.value);
        Reply second = Reply.call(activity, "tracking", "requestNotificationPermission", null);
        // Empty result arrays, which Android sends when a request is interrupted, answer false.
        activity.onRequestPermissionsResult(4202, new String[0], new int[0]);
        assertEquals(false, second.value);
    }
}
