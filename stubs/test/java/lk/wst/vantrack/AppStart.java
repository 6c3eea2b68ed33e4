/*
 * Drives MainActivity's tracking channel and TrackingService by hand through Robolectric shadows:
 * fine location permission, an enabled GPS provider and a validated internet network are set
 * before the activity is built; each fix is fed after the main looper advances, and each step
 * polls until the service's sync thread has talked to the server.
 */
package lk.wst.vantrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.TrackingApiServer;

/**
 * The start: runs the app under Robolectric as Android and the Flutter UI would, doing their part
 * and no more. It starts the tracking API stand-in on 127.0.0.1, launches MainActivity and plays
 * one trip through the tracking channel, printing each reply and what the server then holds.
 * Run it with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private MainActivity activity;

    @Test
    public void playOneTrip() throws Exception {
        TrackingApiServer server = new TrackingApiServer("driver-token");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        call("startTracking", Map.of("tripId", "trip-42", "routeName", "Colombo - Kandy",
                "vehicleNo", "NB-1234", "trackingToken", "driver-token", "baseUrl", server.baseUrl + "/"));
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("service started with " + start.getAction());
        ServiceController<TrackingService> service =
                Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);

        double[][] fixes = {{6.9271, 79.8612}, {6.9350, 79.8700}, {6.9420, 79.8790}};
        for (double[] fix : fixes) {
            // The phone has been up a while, and the service keeps fixes at least 8 s apart.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setAccuracy(5f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(location);
            ShadowLooper.idleMainLooper();
            await(() -> activity.getTrackingStatus().get("queueCount").equals(0));
        }
        call("status", null);

        call("requestEnd", null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> server.ended("trip-42"));
        ShadowLooper.idleMainLooper();
        call("status", null);

        System.out.println("server holds " + server.points("trip-42").size() + " points of trip-42:");
        for (JSONObject point : server.points("trip-42")) {
            System.out.println("  " + point);
        }
        System.out.println("trip-42 ended on the server: " + server.ended("trip-42"));
        server.stop();
    }

    /**
     * Flutter would send each answer back over the channel to the Dart caller, but this result
     * only prints it, so nothing checks or uses the reply.
     */
    private void call(String method, Object arguments) {
        activity.methodChannels.get("lk.wst.vantrack/tracking").onMethodCall(new MethodCall(method, arguments),
                new MethodResult() {
                    @Override
                    public void success(Object result) {
                        System.out.println(method + " -> " + result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println(method + " -> error " + code + ": " + message);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(method + " -> not implemented");
                    }
                });
    }

    /** Waits for the service's sync thread, which talks to the server. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
