/*
 * Hosts the app's Flutter-style method channels (scanner, invite, tracking, speech, receipts) and
 * an NFC event stream, and restarts the tracking service whenever the shared tracking preferences
 * mark a trip active. Lifecycle callbacks keep NFC reader mode, speech output and the delayed
 * restart and timeout tasks in step with visibility. Pending `MethodResult` objects for the
 * notification permission, the receipt picker and a one-off NFC scan are each held in a field and
 * cleared before completion, so each completes at most once. `getTrackingStatus` assembles a
 * status map from the preferences plus a pending-point count from a local database.
 */
package lk.wst.vantrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import unnamed.BaseActivity;
import unnamed.ChannelHandler;
import unnamed.TripChannelHandler;
import unnamed.SpeechTracker;
import unnamed.PickerTask;
import unnamed.TimeoutTask;
import unnamed.PendingPicker;
import unnamed.NfcReaderCallback;
import unnamed.EventSink;
import unnamed.MethodResult;
import unnamed.NotificationChannelsKt;
import unnamed.RestartTask;
import unnamed.PointDatabase;

public final class MainActivity extends BaseActivity {

    public static final int INITIAL_STATE = 0;

    /**
     * Request code matched in `onRequestPermissionsResult` to complete `permissionResult`.
     */
    public static final int REQ_NOTIF = 4202;

    /**
     * `TrackingBootReceiver` reads the same preference file and the same "active" key.
     */
    private static final String PREF_NAME = "wst_vantrack_tracking";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_TRIP_ID = "trip_id";
    private static final String KEY_HEARTBEAT = "service_heartbeat";
    private static final String KEY_PENDING_END = "pending_end";
    private static final String KEY_ROUTE_NAME = "route_name";
    private static final String KEY_VEHICLE_NO = "vehicle_no";
    private static final String KEY_TRIP_STATUS = "status";
    private static final String KEY_LAST_SYNC = "last_sync";
    private static final String KEY_ACCURACY = "last_accuracy";
    private static final String KEY_ONLINE = "online";
    private static final String KEY_GPS_ENABLED = "gps_enabled";
    private static final String STATUS_STOPPED = "STOPPED";
    private static final String ACTION_ENSURE_TRACKING = "lk.wst.vantrack.ENSURE_TRACKING";
    /** The service counts as alive if its heartbeat is younger than this. */
    private static final long HEARTBEAT_ALIVE_MS = 45000L;

    /** Delay before the reader-mode restart task runs. */
    public static final long SCAN_RESTART_MS = 250;

    /** Skip the NDEF check and poll NFC-A/B/F/V tags. */
    public static final int FLAG_READER =
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V;

    public PendingPicker pendingPicker;
    public SpeechTracker speechTracker;
    public MethodResult permissionResult;

    /**
     * Pending result of a one-off scan; `finishNfcScan` clears it, and while it is set
     * `resetNfcScan` leaves reader mode registered.
     */
    public MethodResult nfcScanResult;
    public EventSink eventSink;
    /**
     * Continuous reading mode: when true, resume and focus re-register reader mode, and
     * `finishNfcScan` leaves reader mode on.
     */
    public boolean nfcReadingActive;
    /**
     * `lastNfcUid` and `lastNfcReadTime` are cleared together by `resetNfcScan`.
     */
    public String lastNfcUid;
    public long lastNfcReadTime;
    /**
     * Reset to zero each time `scanRestartTask` is reposted.
     */
    public int scanRetries;
    /**
     * Bound to the main looper, so both tasks below run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Removed by `finishNfcScan` and `onDestroy`; `scanRestartTask` is posted 250 ms after resume
     * or focus and removed on pause, destroy and reset.
     */
    public final TimeoutTask scanTimeoutTask = new TimeoutTask(6, this);
    public final RestartTask scanRestartTask = new RestartTask(1, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A trip still marked active in preferences gets the service re-ensured as soon as the
        // activity starts.
        ensureTrackingIfActive();
    }

    @Override
    public final void configureChannels() {
        // Created before the handlers because the speech and receipt `ChannelHandler`s receive
        // these same instances; other callbacks null-check `speechTracker` since it is only set
        // here and cleared in `onDestroy`.
        speechTracker = new SpeechTracker(this);
        pendingPicker = new PendingPicker(this);
        setMethodCallHandler("lk.wst.vantrack/scanner", new TripChannelHandler(this, 0));
        setMethodCallHandler("lk.wst.vantrack/invite", new TripChannelHandler(this, 1));
        setMethodCallHandler("lk.wst.vantrack/tracking", new TripChannelHandler(this, 2));
        setMethodCallHandler("lk.wst.vantrack/speech", new ChannelHandler(0, speechTracker));
        setMethodCallHandler("lk.wst.vantrack/receipts", new ChannelHandler(1, pendingPicker));
        // `eventSink` holds the current listener and is null whenever no listener is attached.
        setStreamHandler("lk.wst.vantrack/nfc", new StreamHandler() {
            @Override
            public void onListen(Object arguments, EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (speechTracker != null) {
            speechTracker.foreground = true;
        }
        ensureTrackingIfActive();
        // `onPause` disables reader mode, so continuous mode must re-register here; removing
        // before posting keeps at most one restart queued.
        if (nfcReadingActive) {
            enableNfcReader();
            handler.removeCallbacks(scanRestartTask);
            scanRetries = 0;
            handler.postDelayed(scanRestartTask, SCAN_RESTART_MS);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return without a new `onResume`, so the same re-registration is repeated here.
        if (hasFocus && nfcReadingActive) {
            enableNfcReader();
            handler.removeCallbacks(scanRestartTask);
            scanRetries = 0;
            handler.postDelayed(scanRestartTask, SCAN_RESTART_MS);
        }
    }

    @Override
    public final void onPause() {
        // Cancelled first so a queued restart cannot re-enable reader mode while paused.
        handler.removeCallbacks(scanRestartTask);
        if (speechTracker != null) {
            speechTracker.foreground = false;
            // Queued utterances are dropped and current speech stopped; a failing stop is ignored
            // so the pause still completes.
            speechTracker.queue.clear();
            try {
                TextToSpeech tts = speechTracker.tts;
                if (tts != null) tts.stop();
            } catch (Exception ignored) { }
        }
        // An unfinished one-off scan is completed as success with a null UID, since
        // `finishNfcScan(null, null)` takes the success branch.
        if (nfcScanResult != null) {
            finishNfcScan(null, null);
        }
        // `finishNfcScan` only disables reader mode outside continuous mode, so this covers the
        // continuous case.
        if (nfcReadingActive) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null) adapter.disableReaderMode(this);
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Both tasks are removed so neither runs against a destroyed activity.
        handler.removeCallbacks(scanRestartTask);
        handler.removeCallbacks(scanTimeoutTask);
        SpeechTracker st = speechTracker;
        if (st != null) {
            // `stop` and `shutdown` sit in separate try blocks so a failing stop still lets
            // `shutdown` run.
            st.released = true;
            st.queue.clear();
            try {
                TextToSpeech tts = st.tts;
                if (tts != null) tts.stop();
            } catch (Exception ignored) { }
            try {
                TextToSpeech tts = st.tts;
                if (tts != null) tts.shutdown();
            } catch (Exception ignored) { }
            st.tts = null;
            st.state.update(null);
        }
        speechTracker = null;
        super.onDestroy();
    }

    public final void ensureTrackingIfActive() {
        SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // An absent key reads as false, so nothing is sent on a fresh install.
        if (!p.getBoolean(KEY_ACTIVE, false)) return;
        sendServiceAction(ACTION_ENSURE_TRACKING);
    }

    public final boolean enableNfcReader() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // Returns false without registering when there is no NFC hardware or NFC is switched off;
        // the lifecycle callers ignore the result.
        if (adapter == null || !adapter.isEnabled()) return false;
        adapter.enableReaderMode(this, new NfcReaderCallback(this, 1), FLAG_READER, null);
        Log.d("VanTrackScanner", "NFC reader registration requested");
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIF) {
            // An empty `grantResults` array, as for an interrupted request, counts as denied.
            boolean granted = grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionResult != null) permissionResult.success(granted);
            // Cleared so a repeated callback cannot complete the same result twice.
            permissionResult = null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        PendingPicker pending = pendingPicker;
        // Any other request code, or no picker, goes to the superclass.
        if (pending == null || requestCode != pending.requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        MethodResult result = pending.result;
        // A result that was already consumed means this activity result is ignored.
        if (result == null) return;
        pending.result = null;
        Uri uri = data != null ? data.getData() : null;
        // A cancelled pick or a missing URI completes with null instead of an error.
        if (resultCode != RESULT_OK || uri == null) {
            result.success(null);
            return;
        }
        // The picked URI and result are handed to `PickerTask` on a new thread, so that work runs
        // off the main thread.
        new Thread(new PickerTask(pending, uri, result, 7)).start();
    }

    /** Completes the pending scan result with the tag UID or an error message. */
    public final void finishNfcScan(String nfcUid, String error) {
        // Cancels the timeout so it cannot fire again after this completion.
        handler.removeCallbacks(scanTimeoutTask);
        // Continuous mode keeps reader mode registered; only a one-off scan releases it here.
        if (!nfcReadingActive) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null) adapter.disableReaderMode(this);
        }
        MethodResult result = nfcScanResult;
        // Cleared before completing, so a second call (for example, timeout then pause) completes
        // nothing; a non-null `error` wins over any UID.
        nfcScanResult = null;
        if (error != null) {
            if (result != null) result.error("SCAN_UNAVAILABLE", error, null);
        } else if (result != null) {
            result.success(nfcUid);
        }
    }

    /**
     * On Android O and later the start goes through `startForegroundCompat`; any failure,
     * including a start the system refuses, is swallowed and not reported.
     */
    public final void sendServiceAction(String action) {
        Intent i = new Intent(this, TrackingService.class);
        i.setAction(action);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelsKt.startForegroundCompat(this, i);
            } else {
                startService(i);
            }
        } catch (Throwable ignored) { }
    }

    public final void resetNfcScan() {
        handler.removeCallbacks(scanRestartTask);
        // Ends continuous mode and forgets the last tag read.
        nfcReadingActive = false;
        lastNfcUid = null;
        lastNfcReadTime = 0;
        // only drop reader mode if no scan is still awaiting a result.
        if (nfcScanResult == null) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null) adapter.disableReaderMode(this);
        }
    }

    public final Map<String, Object> getTrackingStatus() {
        SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String tripId = p.getString(KEY_TRIP_ID, null);
        boolean active = p.getBoolean(KEY_ACTIVE, false);
        long hb = p.getLong(KEY_HEARTBEAT, 0);
        // Example: a heartbeat written 30,000 ms ago counts as alive, one 45,000 ms or older does
        // not, and a missing heartbeat (0) or an inactive trip is never alive.
        boolean serviceAlive = active && hb > 0
                && System.currentTimeMillis() - hb < HEARTBEAT_ALIVE_MS;

        int queueCount = 0;
        // Pending points are counted only for an active trip with an id; any database failure
        // yields 0, and try-with-resources closes the database.
        if (active && tripId != null) {
            try (PointDatabase db = new PointDatabase(this, "wst_vantrack_native.db", null, 1)) {
                queueCount = db.countPending(tripId);
            } catch (Throwable ignored) {
                /* non-fatal */
                queueCount = 0;
            }
        }

        // Defaults for absent keys: status "STOPPED", lastSync 0, online and gpsEnabled true;
        // accuracy is null unless stored, with the float widened to double.
        return MapsKt.mapOf(
                new Pair<>("active", active),
                new Pair<>("pendingEnd", p.getBoolean(KEY_PENDING_END, false)),
                new Pair<>("tripId", tripId),
                new Pair<>("routeName", p.getString(KEY_ROUTE_NAME, null)),
                new Pair<>("vehicleNo", p.getString(KEY_VEHICLE_NO, null)),
                new Pair<>("status", p.getString(KEY_TRIP_STATUS, STATUS_STOPPED)),
                new Pair<>("queueCount", queueCount),
                new Pair<>("lastSync", p.getLong(KEY_LAST_SYNC, 0)),
                new Pair<>("accuracy",
                        p.contains(KEY_ACCURACY) ? (double) p.getFloat(KEY_ACCURACY, 0f) : null),
                new Pair<>("online", p.getBoolean(KEY_ONLINE, true)),
                new Pair<>("gpsEnabled", p.getBoolean(KEY_GPS_ENABLED, true)),
                new Pair<>("serviceAlive", serviceAlive)
        );
    }
}
