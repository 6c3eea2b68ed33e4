/*
 * Runs trip tracking as a foreground service. Location fixes from the GPS and network providers
 * are throttled, stored as rows in a local points table, and uploaded in size-limited JSON batches
 * to the tracking API. Once an end is requested and nothing is left pending, the trip is ended on
 * the server and the service stops. State is shared through one private SharedPreferences file
 * whose flags (active, pending end, online, GPS enabled) and status string drive both control flow
 * and the notification text. Background work runs as TrackingTask instances on a single-threaded
 * scheduled executor, so queued runs never overlap.
 */
package lk.wst.vantrack;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChannelSupport;
import unnamed.ErrorLogKt;
import unnamed.ForegroundCompatKt;
import unnamed.LocationPoint;
import unnamed.NotificationChannelsKt;
import unnamed.PointDatabase;
import unnamed.TrackingTask;

public final class TrackingService extends Service implements LocationListener {
    /**
     * Passed to postRequest as the expected count to mean that only the response's "ok" flag is
     * checked, not accepted and duplicate counts.
     */
    public static final int NO_EXPECTED_COUNT = 0;

    /**
     * Name of the preferences file every method reads and writes; clearing it after a successful
     * trip end also clears the active flag, which stops later notification refreshes.
     */
    private static final String TRACKING_PREFERENCES = "wst_vantrack_tracking";
    /**
     * Intent action that onStartCommand treats as a request to finish the trip rather than to
     * start tracking.
     */
    private static final String ACTION_END = "lk.wst.vantrack.END_TRACKING";

    private static final String KEY_ACTIVE = "active";
    private static final String KEY_PENDING_END = "pending_end";
    private static final String KEY_ONLINE = "online";
    private static final String KEY_GPS_ENABLED = "gps_enabled";
    private static final String KEY_ROUTE_NAME = "route_name";
    private static final String KEY_VEHICLE_NO = "vehicle_no";
    private static final String KEY_NOTIFICATION_TEXT = "notification_text";
    private static final String KEY_STATUS = "status";
    private static final String KEY_TRIP_ID = "trip_id";
    private static final String KEY_TRACKING_TOKEN = "tracking_token";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_LAST_SYNC = "last_sync";
    private static final String KEY_LAST_ACCURACY = "last_accuracy";
    /**
     * Wall-clock millis written on start, on each stored fix and on each status change.
     */
    private static final String KEY_SERVICE_HEARTBEAT = "service_heartbeat";

    private static final String STATUS_TRACKING = "TRACKING";
    private static final String STATUS_OFFLINE = "OFFLINE";
    private static final String STATUS_GPS_OFF = "GPS_OFF";
    private static final String STATUS_PENDING_END = "PENDING_END";
    /**
     * The statuses from here to SYNC_ERROR, plus any "HTTP_<code>" status, take precedence over
     * the pending-end, GPS-off and offline texts in buildNotification.
     */
    private static final String STATUS_AUTH_ERROR = "AUTH_ERROR";
    private static final String STATUS_ACK_ERROR = "ACK_ERROR";
    private static final String STATUS_SYNC_ERROR = "SYNC_ERROR";
    private static final String STATUS_NETWORK_ERROR = "NETWORK_ERROR";
    private static final String STATUS_PERMISSION_REQUIRED = "PERMISSION_REQUIRED";
    private static final String STATUS_RESTART_REQUIRED = "RESTART_REQUIRED";

    public static final int NOTIFICATION_ID = 4201;
    /**
     * 21,600,000 ms is six hours; the wake lock releases itself after that even if onDestroy never
     * runs.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 21600000L;
    private static final int NETWORK_CONNECT_TIMEOUT_MS = 10000;
    private static final int NETWORK_READ_TIMEOUT_MS = 10000;
    /**
     * Upper limit on points per upload request; the loop in uploadBatch stops adding points once
     * this many are in the body.
     */
    private static final int ACK_BATCH_SIZE = 20;
    /**
     * Upper limit, in UTF-8 bytes, on the whole batch body including the {"points":[]} envelope
     * and separating commas.
     */
    private static final int MAX_BATCH_BYTES = 6144;
    private static final long GPS_MINIMUM_TIME_MS = 10000L;
    /**
     * Zero minimum distance makes provider updates purely time-driven, so a parked vehicle still
     * reports.
     */
    private static final float GPS_MINIMUM_DISTANCE_M = 0.0F;
    private static final long NETWORK_MINIMUM_TIME_MS = 15000L;
    private static final float NETWORK_MINIMUM_DISTANCE_M = 0.0F;
    /**
     * Lower than both provider intervals, so when the GPS and network providers report close
     * together only the first fix in an 8 s window is stored.
     */
    private static final long MIN_FIX_INTERVAL_MS = 8000L;
    private static final long TRACKING_TASK_INITIAL_DELAY_SECONDS = 5L;
    private static final long TRACKING_TASK_INTERVAL_SECONDS = 15L;

    public LocationManager locationManager;
    public PointDatabase database;
    public ScheduledExecutorService executor;
    public PowerManager.WakeLock wakeLock;
    /**
     * True only while at least one provider registration succeeded; it guards start and stop so
     * neither registers or unregisters twice.
     */
    public boolean locationUpdatesActive;
    /**
     * Measured in SystemClock.elapsedRealtime, not wall time, so clock changes do not affect
     * throttling; it starts at 0, so the first fix passes unless the device booted under 8 s
     * earlier.
     */
    public long lastFixMillis;
    public final String logTag = "WSTVanTrack";

    /**
     * Sends an empty JSON object to the trip's end endpoint and returns the HTTP code, or -1 when
     * a 2xx response lacks "ok": true.
     */
    public static int endTrip(final String apiBaseUrl, final String tripId, final String accessToken)
        throws IOException {
        return postRequest(
            NO_EXPECTED_COUNT,
            apiBaseUrl + "/api/driver/tracking/trips/" + tripId + "/end",
            accessToken,
            "{}"
        );
    }

    /**
     * Returns (HTTP code, number of points sent) so the caller can mark exactly the leading points
     * that went into the request; returns null when the list is empty, a record serialises empty,
     * or the first point alone exceeds the byte limit.
     */
    public static Pair<Integer, Integer> uploadBatch(
        final String apiBaseUrl,
        final String tripId,
        final String accessToken,
        final ArrayList entries
    ) throws IOException, JSONException {
        // Serialises the points, then packs as many as fit within the point
        // count and byte limits into a single request.
        final ArrayList<String> pointJson = new ArrayList<>(entries.size());
        for (final Object entryObject : entries) {
            // The raw list is expected to hold only LocationPoint objects; any other element fails
            // this cast with ClassCastException.
            final LocationPoint entry = (LocationPoint)entryObject;
            pointJson.add(
                new JSONObject()
                    .put("clientPointId", entry.clientPointId)
                    .put("latitude", entry.latitude)
                    .put("longitude", entry.longitude)
                    .put("speedKph", entry.speedKph == null ? JSONObject.NULL : entry.speedKph)
                    .put("heading", entry.heading == null ? JSONObject.NULL : entry.heading)
                    .put("accuracyM", entry.accuracyM == null ? JSONObject.NULL : entry.accuracyM)
                    .put("recordedAt", entry.recordedAt)
                    .put("offline", entry.offline)
                    .put("sequenceNo", entry.sequenceNo)
                    .toString()
            );
        }
        if (pointJson.isEmpty()) {
            ErrorLogKt.reportError("Invalid GPS batch configuration");
            return null;
        }
        final String emptyPayload = "{\"points\":[]}";
        // The envelope is 13 bytes, leaving 6131 bytes for points and commas within
        // MAX_BATCH_BYTES.
        final int envelopeBytes = emptyPayload.getBytes(StandardCharsets.UTF_8).length;
        final StringBuilder body = new StringBuilder("{\"points\":[");
        int bytes = envelopeBytes;
        int count = 0;
        for (final String item : pointJson) {
            if (count == ACK_BATCH_SIZE) {
                break;
            }
            if (item == null || item.isEmpty()) {
                ErrorLogKt.reportError("Invalid GPS record");
                return null;
            }
            // Every point after the first is preceded by a comma, which costs one byte in the
            // running total.
            final int separatorBytes = count == 0 ? 0 : 1;
            final int itemBytes = item.getBytes(StandardCharsets.UTF_8).length + separatorBytes;
            // Compares against the remaining room rather than adding to bytes. Example: with bytes
            // at 6013, a 200-byte item plus its comma needs 201 and only 131 remain, so the loop
            // stops and the rest wait for the next call.
            if (itemBytes > MAX_BATCH_BYTES - bytes) {
                break;
            }
            if (count > 0) {
                body.append(',');
            }
            body.append(item);
            bytes += itemBytes;
            count += 1;
        }
        // At most one upload request is issued per call.
        if (count == 0) {
            // Reached when the very first point does not fit, since an empty batch is never sent.
            ErrorLogKt.reportError("One GPS record exceeds the upload limit");
            return null;
        }
        body.append("]}");
        // The count of points actually packed is passed on so postRequest can check it against the
        // server's accepted plus duplicates.
        final int code = postRequest(
            count,
            apiBaseUrl + "/api/driver/tracking/trips/" + tripId + "/locations/batch",
            accessToken,
            body.toString()
        );
        return new Pair<>(code, count);
    }

    /**
     * Posts a JSON body and returns the HTTP status, or -1 when a successful
     * response does not carry the expected acknowledgement.
     */
    public static int postRequest(
        final int expectedCount,
        final String endpoint,
        final String accessToken,
        final String body
    ) throws IOException {
        // The connection is always released by the finally block at the end, whatever path returns
        // or throws.
        final HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(NETWORK_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            // The token is sent as a Bearer credential on every request, including the trip end.
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            final OutputStream output = connection.getOutputStream();
            try {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                output.close();
            }
            final int code = connection.getResponseCode();
            // HttpURLConnection throws on getInputStream for 4xx/5xx codes, so the error stream is
            // read there instead; it may be null when the server sends no body.
            final InputStream input = code >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
            final String response;
            if (input == null) {
                response = null;
            } else {
                final byte[] responseBytes;
                try {
                    // available() is only a sizing hint; the buffer starts at 8 KB at least and
                    // grows as needed.
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                        Math.max(8192, input.available())
                    );
                    final byte[] chunk = new byte[8192];
                    int count = input.read(chunk);
                    while (count >= 0) {
                        buffer.write(chunk, 0, count);
                        count = input.read(chunk);
                    }
                    responseBytes = buffer.toByteArray();
                } finally {
                    input.close();
                }
                response = new String(responseBytes, StandardCharsets.UTF_8);
            }
            // Non-2xx codes are returned before any body parsing, so callers see the raw code,
            // such as 401 or 503.
            if (code < 200 || code >= 300) {
                return code;
            }
            // HTTP success without the expected acknowledgement is reported as -1.
            boolean verified = false;
            try {
                // A missing body is parsed as an empty string, which throws JSONException and
                // yields -1.
                final JSONObject json = new JSONObject(response != null ? response : "");
                if (expectedCount == NO_EXPECTED_COUNT) {
                    verified = json.optBoolean("ok", false);
                } else {
                    final boolean ok = json.optBoolean("ok", false);
                    final int accepted = json.optInt("accepted", -1);
                    final int duplicates = json.optInt("duplicates", -1);
                    // For a 20-point batch, {"ok":true,"accepted":18,"duplicates":2} verifies,
                    // while accepted 18 with duplicates 1, or a missing field defaulting to -1,
                    // does not. The sum is widened to long so two large counts cannot overflow
                    // into a match.
                    verified = ok
                        && expectedCount > 0
                        && accepted >= 0
                        && duplicates >= 0
                        && (long) accepted + duplicates == expectedCount;
                }
            } catch (final JSONException invalidContract) {
                verified = false;
            }
            return verified ? code : -1;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns null, so the service cannot be bound and is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        database = new PointDatabase(this, "wst_vantrack_native.db", null, 1);
        // A single thread means the periodic task and the one-off tasks queued from onStartCommand
        // and onLocationChanged run strictly one after another.
        executor = Executors.newSingleThreadScheduledExecutor();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O onward, so older versions build
            // notifications without one.
            final NotificationManager manager = getSystemService(NotificationManager.class);
            ChannelSupport.prepare();
            final NotificationChannel channel = NotificationChannelsKt.newChannel();
            NotificationChannelsKt.configureChannel(channel);
            NotificationChannelsKt.finishChannelSetup(channel);
            manager.createNotificationChannel(channel);
        }
        // The int passed to TrackingTask selects the work it runs.
        executor.scheduleAtFixedRate(
            new TrackingTask(this, 0),
            TRACKING_TASK_INITIAL_DELAY_SECONDS,
            TRACKING_TASK_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final SharedPreferences preferences = getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE);
        // Without the active flag there is no trip to track, so the service stops instead of going
        // foreground.
        if (!preferences.getBoolean(KEY_ACTIVE, false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Foreground promotion comes before all other work; if it is refused, RESTART_REQUIRED has
        // already been stored by promoteToForeground and the service stops.
        if (!promoteToForeground()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        acquireWakeLock();
        preferences.edit().putLong(KEY_SERVICE_HEARTBEAT, System.currentTimeMillis()).apply();
        // A null intent comes from a sticky restart by the system and falls through to the
        // pending-end or tracking branch based on stored flags.
        if (intent != null && ACTION_END.equals(intent.getAction())) {
            // The pending-end flag is stored before anything else so later restarts and incoming
            // fixes also see the trip as finishing.
            preferences.edit().putBoolean(KEY_PENDING_END, true).apply();
            stopLocationUpdates();
            setStatus(STATUS_PENDING_END);
            executor.execute(new TrackingTask(this, 1));
        } else if (preferences.getBoolean(KEY_PENDING_END, false)) {
            stopLocationUpdates();
            setStatus(STATUS_PENDING_END);
            executor.execute(new TrackingTask(this, 2));
        } else {
            startLocationUpdates();
            executor.execute(new TrackingTask(this, 3));
        }
        // Sticky restart lets the system recreate the service after it is killed; the stored flags
        // then decide what it resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Updates are removed before the executor and database are shut down, so no new fix tries
        // to write to a closed database.
        stopLocationUpdates();
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (final Throwable ignored) {
        }
        wakeLock = null;
        // Interrupts a running task and drops queued ones; the database is closed only afterwards.
        executor.shutdownNow();
        database.close();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(final Location location) {
        final SharedPreferences preferences = getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE);
        // Fixes are ignored once the trip is inactive or finishing, so no new points appear while
        // the last batches sync.
        if (!preferences.getBoolean(KEY_ACTIVE, false) || preferences.getBoolean(KEY_PENDING_END, false)) {
            return;
        }
        // Fixes arriving closer together than the minimum interval are dropped.
        final long now = SystemClock.elapsedRealtime();
        if (now - lastFixMillis < MIN_FIX_INTERVAL_MS) {
            return;
        }
        // The throttle timestamp moves even if the fix is then discarded for lack of a trip id.
        lastFixMillis = now;
        final String tripId = preferences.getString(KEY_TRIP_ID, null);
        if (tripId == null) {
            return;
        }
        // Connectivity is sampled at record time, so the offline column shows whether the point
        // was captured without a validated connection.
        final boolean online = isOnline();
        final ContentValues values = new ContentValues();
        values.put("client_id", UUID.randomUUID().toString());
        values.put("trip_id", tripId);
        values.put("latitude", Double.valueOf(location.getLatitude()));
        values.put("longitude", Double.valueOf(location.getLongitude()));
        if (location.hasSpeed()) {
            // Android reports speed in m/s; multiplying by 3.6 gives km/h, so 10 m/s is stored as
            // 36.
            values.put("speed_kph", Double.valueOf(location.getSpeed() * 3.6));
        }
        if (location.hasBearing()) {
            values.put("heading", Double.valueOf(location.getBearing()));
        }
        if (location.hasAccuracy()) {
            values.put("accuracy_m", Double.valueOf(location.getAccuracy()));
        }
        // Formats the fix's own timestamp, not the current time, as UTC ISO-8601 with
        // milliseconds, e.g. 2000-01-01T00:00:00.000Z.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        values.put("recorded_at", format.format(new Date(location.getTime())));
        values.put("offline", Integer.valueOf(online ? 0 : 1));
        // Elapsed time since boot increases with each stored fix on the same boot, giving points a
        // rising order value.
        values.put("sequence_no", Long.valueOf(SystemClock.elapsedRealtime()));
        // Each fix becomes an unsynced row under a fresh random client id, the id later used to
        // mark it synced.
        database.getWritableDatabase().insertOrThrow("points", null, values);
        preferences.edit()
            .putFloat(KEY_LAST_ACCURACY, location.getAccuracy())
            .putBoolean(KEY_GPS_ENABLED, true)
            .putLong(KEY_SERVICE_HEARTBEAT, System.currentTimeMillis())
            .putString(KEY_STATUS, online ? STATUS_TRACKING : STATUS_OFFLINE)
            .apply();
        // Queued after the row is written so the task sees the new point.
        executor.execute(new TrackingTask(this, 4));
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // Rechecks both providers, so turning off only one of them still leaves the status at
        // TRACKING.
        final boolean gpsEnabled = isGpsEnabled();
        getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE).edit()
            .putBoolean(KEY_GPS_ENABLED, gpsEnabled)
            .putString(
                KEY_STATUS,
                gpsEnabled ? STATUS_TRACKING : STATUS_GPS_OFF
            )
            .apply();
        refreshNotification();
    }

    @Override
    public void onProviderEnabled(final String provider) {
        // Only the flag changes here; the stored status is left as it was until the next fix or
        // status update rewrites it.
        getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_GPS_ENABLED, true)
            .apply();
        refreshNotification();
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    /** Builds the foreground notification from the persisted tracking state. */
    public Notification buildNotification() {
        final SharedPreferences preferences = getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE);
        final boolean endPending = preferences.getBoolean(KEY_PENDING_END, false);
        final boolean online = preferences.getBoolean(KEY_ONLINE, true);
        final boolean gpsEnabled = preferences.getBoolean(KEY_GPS_ENABLED, true);
        String routeName = preferences.getString(KEY_ROUTE_NAME, "");
        if (routeName == null) {
            routeName = "";
        }
        String vehicleNo = preferences.getString(KEY_VEHICLE_NO, "");
        if (vehicleNo == null) {
            vehicleNo = "";
        }
        String text = preferences.getString(KEY_NOTIFICATION_TEXT, "");
        if (text == null) {
            text = "";
        }
        final String storedStatus = preferences.getString(KEY_STATUS, "");
        final String status = storedStatus != null ? storedStatus : "";
        // Error statuses are checked first, so an auth or upload error replaces the stored text
        // even while an end is pending or the phone is offline.
        if (status.equals(STATUS_AUTH_ERROR)) {
            text = "Sign-in expired \u2014 saved locations kept";
        } else if (status.startsWith("HTTP_")) {
            // For a status of "HTTP_503", substring(5) gives "503" and the text reads "GPS upload
            // rejected (503) — saved locations kept".
            text = "GPS upload rejected ("
                + status.substring(5)
                + ") \u2014 saved locations kept";
        } else if (SetsKt.setOf(STATUS_ACK_ERROR, STATUS_SYNC_ERROR, STATUS_NETWORK_ERROR)
            .contains(status)) {
            text = "GPS upload not confirmed \u2014 saved locations kept";
        } else if (endPending) {
            text = "Finishing trip \u2014 syncing saved locations";
        } else if (!gpsEnabled) {
            text = "GPS is off — tracking cannot update location";
        } else if (!online) {
            text = "Offline — saving locations on this phone";
        } else if (StringsKt.isBlank(text)) {
            text = "Trip tracking is active";
        }
        final ArrayList details = new ArrayList();
        // Blank route and vehicle values are dropped, so a route alone shows as "<text> · <route>"
        // with no trailing separator.
        for (final String part : CollectionsKt.listOf(routeName, vehicleNo)) {
            if (!StringsKt.isBlank(part)) {
                details.add(part);
            }
        }
        final String detailText = CollectionsKt.joinToString(details, " · ", "", "", -1, "...", null);
        final Intent openIntent = new Intent(this, MainActivity.class);
        // Android S and later require a mutability flag on PendingIntents; FLAG_UPDATE_CURRENT
        // keeps one reusable intent that opens MainActivity.
        final PendingIntent openPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return (
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? NotificationChannelsKt.newBuilder(this)
                : new Notification.Builder(this)
        )
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("WST VanTrack")
            .setContentText(
                StringsKt.isBlank(detailText) ? text : text + " · " + detailText
            )
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
    }

    public void acquireWakeLock() {
        // Returns early while a lock is still held, so repeated starts do not stack locks.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        try {
            final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            final PowerManager.WakeLock lock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "WSTVanTrack:TripTracking"
            );
            // Without reference counting, a single release in onDestroy frees the lock however
            // many times it was acquired.
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_LOCK_TIMEOUT_MS);
            wakeLock = lock;
        } catch (final Throwable ignored) {
        }
    }

    /** Uploads stored points batch by batch, then ends the trip once nothing is left. */
    public void syncLocations() {
        final SharedPreferences preferences = getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE);
        final String tripId = preferences.getString(KEY_TRIP_ID, null);
        // A missing trip id, token or base URL ends the sync silently, leaving all points stored.
        if (tripId == null) {
            return;
        }
        final String accessToken = preferences.getString(KEY_TRACKING_TOKEN, null);
        if (accessToken == null) {
            return;
        }
        final String apiBaseUrl = preferences.getString(KEY_BASE_URL, null);
        if (apiBaseUrl == null) {
            return;
        }
        try {
            while (true) {
                // Points are re-read on each pass, so a point stored while a batch was uploading
                // is picked up on the next pass.
                final ArrayList points = PointDatabase.pendingPoints(database, tripId);
                if (points.isEmpty()) {
                    if (preferences.getBoolean(KEY_PENDING_END, false)
                        && database.countPending(tripId) == 0) {
                        final int endCode = endTrip(apiBaseUrl, tripId, accessToken);
                        if (endCode >= 200 && endCode < 300) {
                            // Clearing the file removes the active flag, so the later
                            // stopLocationUpdates and any refreshes cannot bring the notification
                            // back.
                            getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE).edit().clear().apply();
                            stopLocationUpdates();
                            stopForeground(STOP_FOREGROUND_REMOVE);
                            stopSelf();
                        } else {
                            handleSyncFailure(endCode);
                        }
                    }
                    return;
                }
                // A null result, from an empty or oversized batch, fails at getFirst and lands in
                // the general catch, which sets SYNC_ERROR.
                final Pair<Integer, Integer> result = uploadBatch(apiBaseUrl, tripId, accessToken, points);
                final int code = result.getFirst();
                if (code >= HttpURLConnection.HTTP_OK && code < 300) {
                    // Only the first count points were sent, so only their client ids are marked
                    // synced; the rest go out in the next pass.
                    final List synced = CollectionsKt.take(points, result.getSecond());
                    final ArrayList clientIds = new ArrayList(synced.size());
                    for (final Object point : synced) {
                        clientIds.add(((LocationPoint) point).clientPointId);
                    }
                    database.markSynced(clientIds);
                    preferences.edit()
                        .putBoolean(KEY_ONLINE, true)
                        .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                        .putString(KEY_STATUS, STATUS_TRACKING)
                        .apply();
                    refreshNotification();
                    // Loops until the table is empty or a request fails, so a large backlog drains
                    // in successive requests of up to 20 points.
                    continue;
                }
                handleSyncFailure(code);
                // On a rejected or unconfirmed batch the loop stops and nothing is marked synced,
                // so the same points are retried on the next sync.
                return;
            }
        } catch (final IOException networkFailure) {
            // The points stay in the database; without a network they are
            // flagged as recorded offline.
            boolean online = isOnline();
            // Offline here sets the offline column to 1 on every stored row of the trip, not only
            // the unsynced ones.
            if (!online) {
                final ContentValues values = new ContentValues();
                values.put("offline", 1);
                database
                    .getWritableDatabase()
                    .update("points", values, "trip_id=?", new String[]{tripId});
            }
            preferences.edit().putBoolean(KEY_ONLINE, online).apply();
            // A failure while a validated connection exists is a network error; without one, the
            // status becomes OFFLINE.
            setStatus(online ? STATUS_NETWORK_ERROR : STATUS_OFFLINE);
        } catch (final Exception persistenceFailure) {
            // Catches database errors, JSON errors and a null batch result; points are kept for a
            // later sync.
            setStatus(STATUS_SYNC_ERROR);
        }
    }

    public boolean isGpsEnabled() {
        try {
            // Returns true when either the GPS or the network provider is enabled; any exception
            // counts as disabled.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    public boolean isOnline() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // VALIDATED requires that the system has confirmed working internet access on the network,
        // not only that a network is connected.
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public boolean promoteToForeground() {
        try {
            // Rebuilding the notification and starting the foreground again is also how the
            // visible notification text is refreshed.
            final Notification notification = buildNotification();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ForegroundCompatKt.startLocationForeground(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (final Throwable foregroundStartRejected) {
            // Writes the status directly instead of calling setStatus, which would call
            // refreshNotification and try to go foreground again.
            final SharedPreferences preferences = getSharedPreferences(
                TRACKING_PREFERENCES,
                MODE_PRIVATE
            );
            preferences.edit()
                .putString(KEY_STATUS, STATUS_RESTART_REQUIRED)
                .putLong(KEY_SERVICE_HEARTBEAT, System.currentTimeMillis())
                .apply();
            return false;
        }
    }

    public void handleSyncFailure(final int responseCode) {
        // Any response code, including -1, means the server was reached, so the online flag is set
        // true.
        getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ONLINE, true)
            .apply();
        final String status;
        // -1 is postRequest's code for a 2xx response without a matching acknowledgement; 401 maps
        // to AUTH_ERROR and anything else becomes "HTTP_<code>".
        if (responseCode == -1) {
            status = STATUS_ACK_ERROR;
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            status = STATUS_AUTH_ERROR;
        } else {
            status = "HTTP_" + responseCode;
        }
        setStatus(status);
        Log.w(logTag, "GPS sync not confirmed: status=" + responseCode);
    }

    /** Requests location updates from the GPS and network providers. */
    public void startLocationUpdates() {
        if (locationUpdatesActive) {
            return;
        }
        final boolean fineGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        final boolean coarseGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse permission is enough to request updates.
        if (!fineGranted && !coarseGranted) {
            setStatus(STATUS_PERMISSION_REQUIRED);
            return;
        }
        try {
            // Each enabled provider is registered separately with the same listener; if neither is
            // enabled, the active flag stays false and a later call will try again.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    GPS_MINIMUM_TIME_MS,
                    GPS_MINIMUM_DISTANCE_M,
                    this,
                    Looper.getMainLooper()
                );
                locationUpdatesActive = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    NETWORK_MINIMUM_TIME_MS,
                    NETWORK_MINIMUM_DISTANCE_M,
                    this,
                    Looper.getMainLooper()
                );
                locationUpdatesActive = true;
            }
            final boolean gpsEnabled = isGpsEnabled();
            getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE).edit()
                .putBoolean(KEY_GPS_ENABLED, gpsEnabled)
                .putString(
                    KEY_STATUS,
                    gpsEnabled ? STATUS_TRACKING : STATUS_GPS_OFF
                )
                .apply();
            refreshNotification();
        } catch (final SecurityException permissionRevoked) {
            setStatus(STATUS_PERMISSION_REQUIRED);
        }
    }

    public void stopLocationUpdates() {
        if (!locationUpdatesActive) {
            return;
        }
        try {
            // One call removes the registrations for both providers, since both use this listener.
            locationManager.removeUpdates(this);
        } catch (final SecurityException ignored) {
        }
        locationUpdatesActive = false;
    }

    public void refreshNotification() {
        final SharedPreferences preferences = getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE);
        // Skips the refresh once the trip is no longer active, so a cleared trip cannot bring the
        // foreground notification back.
        if (!preferences.getBoolean(KEY_ACTIVE, false)) {
            return;
        }
        promoteToForeground();
    }

    /**
     * Every status written here is also stamped with the heartbeat and shown immediately through a
     * notification rebuild.
     */
    public void setStatus(final String status) {
        getSharedPreferences(TRACKING_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(KEY_STATUS, status)
            .putLong(KEY_SERVICE_HEARTBEAT, System.currentTimeMillis())
            .apply();
        refreshNotification();
    }
}
