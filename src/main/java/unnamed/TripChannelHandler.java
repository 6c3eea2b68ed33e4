/*
 * Answers platform channel method calls for the activity, with the constructor's mode choosing one
 * of three call sets. Mode 0 runs QR and NFC card scans and plays scan feedback, mode 1 checks an
 * invitation and opens a wa.me link or the share sheet, and any other mode starts, ends and
 * reports background trip tracking. Scan and permission state live on the activity as pending
 * results, flags and tasks posted to its handler. Tracking state lives in the
 * wst_vantrack_tracking shared preferences, which are written here and then acted on through a
 * service action. Each branch either replies on the result directly or leaves it to scan listeners
 * or the activity to answer later.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import lk.wst.vantrack.MainActivity;

public final class TripChannelHandler implements MethodCallHandler {
    /**
     * Fixed at construction: 0 selects the scanning calls, 1 the invitation calls, and any other
     * value the tracking calls.
     */
    public final int mode;
    /**
     * Activity that holds the scan and permission state and the handler used for delayed tasks;
     * every branch reads or changes it.
     */
    public final MainActivity activity;

    public TripChannelHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Switches first on mode and then on the method name. Modes 0 and default check the name
     * first, so an unknown name gets notImplemented. Mode 1 checks its arguments before the name,
     * so an unknown name with a blank message still gets INVALID_INVITE.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                String method = call.method;
                switch (method) {
                    case "qr": {
                        ScannerOptions options = new ScannerOptions(256);
                        CodeScannerClient scanner = new CodeScannerClient(mainActivity, options);
                        Context context = scanner.context;
                        // The scanner module needs a recent enough Google Play services install
                        int playServicesVersion;
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                            playServicesVersion = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w("GooglePlayServicesUtil", "Google Play services is missing.");
                            // A missing package is counted as version 0, which is below the
                            // threshold, so the scan always fails with code 207.
                            playServicesVersion = 0;
                        }
                        TaskImpl scanTask;
                        // Below the minimum version the scan task is created already failed, and
                        // the listeners attached below report that failure instead of opening a
                        // scanner.
                        if (playServicesVersion < 221500000) {
                            // Records the unsupported case with both a time-since-boot clock and a
                            // wall-clock timestamp.
                            scanner.recordEvent(207, SystemClock.elapsedRealtime(), System.currentTimeMillis());
                            ScannerException exception = new ScannerException(
                                    "Code scanner module is not supported on current Google Play Services version, please upgrade.",
                                    207);
                            scanTask = new TaskImpl();
                            scanTask.setException(exception);
                        } else {
                            ModuleClient moduleClient = new ModuleClient(context, ModuleClient.API, ApiOptions.NONE,
                                    ClientSettings.DEFAULT);
                            OptionalModule[] modules = {CodeScannerModule.INSTANCE};
                            // Fails fast on a null module reference before a feature request is
                            // built from it.
                            Checks.checkNotNull(modules[0], "Requested API must not be null.");
                            FeatureRequest request = FeatureRequest.fromModules(Arrays.asList(modules), false);
                            TaskImpl availabilityTask;
                            // With no features to check, a task already completed with an
                            // available result is used instead of a remote call.
                            if (request.features.isEmpty()) {
                                ModuleAvailability availability = new ModuleAvailability(0, true);
                                availabilityTask = new TaskImpl();
                                availabilityTask.setResult(availability);
                            } else {
                                ApiCallBuilder builder = ApiCallBuilder.newBuilder();
                                builder.features = new ApiFeature[]{ModuleFeatures.AVAILABILITY};
                                builder.methodKey = 27301;
                                builder.autoResolveMissingFeatures = false;
                                builder.remoteCall = new TaskStep(moduleClient, request);
                                availabilityTask = moduleClient.doCall(0, builder.build());
                            }
                            // Starts the scan once the module availability check has finished
                            TaskStep startScan = new TaskStep(27, scanner);
                            MainThreadExecutor mainExecutor = TaskExecutorHolder.MAIN;
                            scanTask = new TaskImpl();
                            // The scan starts on the main thread only after availabilityTask
                            // settles, and its outcome is carried into scanTask; flushIfComplete
                            // is called so an already finished task, such as the locally completed
                            // one above, still reaches the new listener.
                            ListenerEntry continuation = new ListenerEntry(mainExecutor, startScan, scanTask);
                            availabilityTask.listeners.add(continuation);
                            availabilityTask.flushIfComplete();
                        }
                        // Success, canceled and failure listeners all reply on the same result on
                        // the main thread. One ScanOutcomeListener class fills both the canceled
                        // and failure roles, told apart by its second argument and by the listener
                        // type it is registered as.
                        ScanResultCallback onScanned = new ScanResultCallback(result);
                        ListenerAdapter successListener = new ListenerAdapter(8, onScanned);
                        MainThreadExecutor mainExecutor = TaskExecutorHolder.MAIN;
                        scanTask.addSuccessListener(mainExecutor, successListener);
                        ScanOutcomeListener canceledListener = new ScanOutcomeListener(result, 0);
                        ListenerEntry canceledEntry = new ListenerEntry(mainExecutor,
                                (CanceledListener) canceledListener);
                        ListenerQueue listeners = scanTask.listeners;
                        listeners.add(canceledEntry);
                        scanTask.flushIfComplete();
                        ScanOutcomeListener failureListener = new ScanOutcomeListener(result, 1);
                        listeners.add(new ListenerEntry(mainExecutor, (ErrorListener) failureListener));
                        scanTask.flushIfComplete();
                        return;
                    }
                    case "nfcStart":
                        // Refuses to start while an nfc call still holds a pending result in
                        // nfcScanResult.
                        if (mainActivity.nfcScanResult != null) {
                            result.error("SCAN_BUSY", "Another card scan is already running.", null);
                            return;
                        }
                        // Reading is marked active and the last UID and read time are cleared
                        // before the reader is enabled, so nothing from an earlier card carries
                        // into this session; if enabling fails, the flag is set back to false.
                        mainActivity.nfcReadingActive = true;
                        mainActivity.lastNfcUid = null;
                        mainActivity.lastNfcReadTime = 0L;
                        if (!mainActivity.enableNfcReader()) {
                            mainActivity.nfcReadingActive = false;
                            result.error("NFC_UNAVAILABLE", "Enable NFC, or use QR Scan or manual attendance.", null);
                            return;
                        }
                        // Removing any pending restart before posting keeps at most one restart
                        // scheduled, and the retry count starts again from 0 for this session.
                        mainActivity.handler.removeCallbacks(mainActivity.scanRestartTask);
                        mainActivity.scanRetries = 0;
                        mainActivity.handler.postDelayed(mainActivity.scanRestartTask, MainActivity.SCAN_RESTART_MS);
                        result.success(Boolean.TRUE);
                        return;
                    case "nfcStop":
                        // Unlike cancel, this resets the scan state without first finishing a
                        // pending nfc result.
                        mainActivity.resetNfcScan();
                        result.success(null);
                        return;
                    case "nfc": {
                        // A device without NFC gets a null adapter and is reported the same way as
                        // NFC being turned off.
                        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(mainActivity);
                        if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
                            result.error("NFC_UNAVAILABLE", "Enable NFC, or use QR or manual boarding.", null);
                            return;
                        } else if (mainActivity.nfcScanResult != null) {
                            result.error("SCAN_BUSY", "A card scan is already running.", null);
                            return;
                        } else {
                            // The result is stored on the activity instead of being answered here,
                            // so it stays pending until activity code replies; while it is stored,
                            // further nfc and nfcStart calls fail with SCAN_BUSY.
                            mainActivity.nfcScanResult = result;
                            NfcReaderCallback readCallback = new NfcReaderCallback(mainActivity, 0);
                            defaultAdapter.enableReaderMode(mainActivity, readCallback, MainActivity.FLAG_READER, null);
                            // scanTimeoutTask is scheduled to run 30000 ms, that is 30 seconds,
                            // after reader mode is enabled.
                            mainActivity.handler.postDelayed(mainActivity.scanTimeoutTask, 30000L);
                            return;
                        }
                    }
                    case "cancel":
                        // Any pending nfc result is finished with null values before the scan
                        // state is reset, and only then does the cancel call itself get null.
                        mainActivity.finishNfcScan(null, null);
                        mainActivity.resetNfcScan();
                        result.success(null);
                        return;
                    case "feedback": {
                        String kind = (String) call.argument("kind");
                        // A missing kind becomes empty and falls to the default case: the negative
                        // tone with a 220 ms beep and a 90 ms vibration.
                        if (kind == null) {
                            kind = "";
                        }
                        int tone;
                        switch (kind) {
                            case "success":
                                tone = ToneGenerator.TONE_PROP_ACK;
                                break;
                            case "already":
                                tone = ToneGenerator.TONE_PROP_BEEP2;
                                break;
                            case "warning":
                                tone = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
                                break;
                            default:
                                tone = ToneGenerator.TONE_PROP_NACK;
                                break;
                        }
                        // Volume 90 on ToneGenerator's 0 to 100 scale, on the music stream;
                        // success beeps for 130 ms and every other kind for 220 ms.
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
                        toneGenerator.startTone(tone, kind.equals("success") ? 130 : 220);
                        // The generator is handed to a task posted 350 ms later, after even the
                        // longest 220 ms tone has ended.
                        mainActivity.handler.postDelayed(new ScheduledAction(5, toneGenerator), 350L);
                        int sdkInt = Build.VERSION.SDK_INT;
                        Vibrator vibrator;
                        // From API 31 (S) the vibrator comes from VibratorManager, and older
                        // versions use the vibrator service directly.
                        if (sdkInt >= Build.VERSION_CODES.S) {
                            vibrator = ((VibratorManager) mainActivity.getSystemService("vibrator_manager")).getDefaultVibrator();
                        } else {
                            vibrator = (Vibrator) mainActivity.getSystemService("vibrator");
                        }
                        // Devices without a vibrator skip vibration but still get a success reply.
                        if (vibrator.hasVibrator()) {
                            long duration = kind.equals("success") ? 45L : 90L;
                            // From API 26 (O) the amplitude is set too, on the 1 to 255 scale; for
                            // example, warning vibrates for 90 ms at amplitude 150, while older
                            // versions get only the duration.
                            if (sdkInt >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(duration, kind.equals("success") ? 90 : 150));
                            } else {
                                vibrator.vibrate(duration);
                            }
                        }
                        result.success(null);
                        return;
                    }
                    default:
                        result.notImplemented();
                        return;
                }
            }
            case 1: {
                // Missing message or phone arguments become empty strings, so the checks below
                // never see null.
                String message = (String) call.argument("message");
                if (message == null) {
                    message = "";
                }
                String phone = (String) call.argument("phone");
                if (phone == null) {
                    phone = "";
                }
                // A blank message, or one longer than 1000 characters, is rejected before any
                // intent is built.
                if (StringsKt.isBlank(message) || message.length() > 1000
                        || !Pattern.compile("").matcher(phone).matches()) {
                    result.error("INVALID_INVITE", "Invalid invitation.", null);
                    return;
                }
                try {
                    String method = call.method;
                    if (method.equals("whatsapp")) {
                        // Uri.encode escapes spaces and symbols so the message survives as the
                        // text query parameter, while phone is placed in the path as given.
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://wa.me/" + phone + "?text=" + Uri.encode(message))));
                    } else if (method.equals("share")) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                        mainActivity.startActivity(Intent.createChooser(intent, ""));
                    } else {
                        // An unknown method returns here, before the shared success reply.
                        result.notImplemented();
                        return;
                    }
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception e) {
                    result.error("SHARE_UNAVAILABLE", "Unable to open sharing.", null);
                    return;
                }
            }
            default: {
                String method = call.method;
                switch (method) {
                    case "ensureTracking":
                        mainActivity.ensureTrackingIfActive();
                        result.success(mainActivity.getTrackingStatus());
                        return;
                    case "startTracking": {
                        Object arguments = call.arguments;
                        // Arguments that are not a map are treated like an empty map, and each
                        // field is read through toString with empty as the fallback; a numeric
                        // tripId of 42 becomes "42", and a missing one becomes "".
                        Map map = arguments instanceof Map ? (Map) arguments : null;
                        Object tripIdArg = map != null ? map.get("tripId") : null;
                        String tripIdText = tripIdArg != null ? tripIdArg.toString() : null;
                        String tripId = tripIdText != null ? tripIdText : "";
                        Object routeNameArg = map != null ? map.get("routeName") : null;
                        String routeNameText = routeNameArg != null ? routeNameArg.toString() : null;
                        String routeName = routeNameText != null ? routeNameText : "";
                        Object vehicleNoArg = map != null ? map.get("vehicleNo") : null;
                        String vehicleNoText = vehicleNoArg != null ? vehicleNoArg.toString() : null;
                        String vehicleNo = vehicleNoText != null ? vehicleNoText : "";
                        Object trackingTokenArg = map != null ? map.get("trackingToken") : null;
                        String trackingTokenText = trackingTokenArg != null ? trackingTokenArg.toString() : null;
                        String trackingToken = trackingTokenText != null ? trackingTokenText : "";
                        Object baseUrlArg = map != null ? map.get("baseUrl") : null;
                        String baseUrlText = baseUrlArg != null ? baseUrlArg.toString() : null;
                        String baseUrl = baseUrlText != null ? baseUrlText : "";
                        Object notificationTextArg = map != null ? map.get("notificationText") : null;
                        String notificationTextValue = notificationTextArg != null ? notificationTextArg.toString() : null;
                        String notificationText = notificationTextValue != null ? notificationTextValue : "";
                        // Only tripId, trackingToken and baseUrl are required; routeName,
                        // vehicleNo and notificationText may stay empty.
                        if (StringsKt.isBlank(tripId) || StringsKt.isBlank(trackingToken) || StringsKt.isBlank(baseUrl)) {
                            result.error("INVALID_TRACKING_CONFIG", "Tracking configuration is incomplete.", null);
                            return;
                        }
                        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("wst_vantrack_tracking", Context.MODE_PRIVATE);
                        // A pending end request is only kept for the same trip that is already active
                        boolean pendingEnd = sharedPreferences.getBoolean("active", false)
                                && java.util.Objects.equals(sharedPreferences.getString("trip_id", null), tripId)
                                && sharedPreferences.getBoolean("pending_end", false);
                        // Drop trailing slashes from the base URL
                        int baseUrlEnd = baseUrl.length();
                        while (baseUrlEnd > 0 && baseUrl.charAt(baseUrlEnd - 1) == '/') {
                            baseUrlEnd--;
                        }
                        // All tracking fields go out in one apply, together with active, online,
                        // status TRACKING and a heartbeat set to the current time. pending_end
                        // keeps its computed value, so restarting the same trip keeps an end
                        // already requested, while a different trip clears it.
                        sharedPreferences.edit().putBoolean("active", true).putBoolean("pending_end", pendingEnd).putString("trip_id", tripId).putString("route_name", routeName).putString("vehicle_no", vehicleNo).putString("tracking_token", trackingToken).putString("base_url", baseUrl.substring(0, baseUrlEnd)).putString("notification_text", notificationText).putBoolean("online", true).putString("status", "TRACKING").putLong("service_heartbeat", System.currentTimeMillis()).apply();
                        // apply updates the in-memory preferences at once, so reading them back
                        // here sees the value just written: END_TRACKING is sent when an end is
                        // pending, and START_TRACKING otherwise.
                        mainActivity.sendServiceAction(mainActivity.getSharedPreferences("wst_vantrack_tracking", Context.MODE_PRIVATE).getBoolean("pending_end", false) ? "lk.wst.vantrack.END_TRACKING" : "lk.wst.vantrack.START_TRACKING");
                        result.success(mainActivity.getTrackingStatus());
                        return;
                    }
                    case "requestEnd":
                        // With no active trip, requestEnd changes nothing and only reports the
                        // status.
                        if (!mainActivity.getSharedPreferences("wst_vantrack_tracking", Context.MODE_PRIVATE).getBoolean("active", false)) {
                            result.success(mainActivity.getTrackingStatus());
                            return;
                        }
                        // pending_end is stored before END_TRACKING is sent, and a later
                        // startTracking for the same trip keeps it set.
                        mainActivity.getSharedPreferences("wst_vantrack_tracking", Context.MODE_PRIVATE).edit().putBoolean("pending_end", true).apply();
                        mainActivity.sendServiceAction("lk.wst.vantrack.END_TRACKING");
                        result.success(mainActivity.getTrackingStatus());
                        return;
                    case "status":
                        result.success(mainActivity.getTrackingStatus());
                        return;
                    case "requestNotificationPermission": {
                        // Before API 33 (TIRAMISU), posting notifications needs no runtime
                        // permission, so the reply is true at once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            result.success(Boolean.TRUE);
                            return;
                        }
                        boolean granted = mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
                        if (granted) {
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // Only one permission request may be pending at a time, so a second caller
                        // gets false straight away instead of waiting.
                        if (mainActivity.permissionResult != null) {
                            result.success(Boolean.FALSE);
                            return;
                        } else {
                            // The result is kept on the activity to be answered later, because
                            // requestPermissions returns before the user responds.
                            mainActivity.permissionResult = result;
                            mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, MainActivity.REQ_NOTIF);
                            return;
                        }
                    }
                    default:
                        result.notImplemented();
                        return;
                }
            }
        }
    }
}
