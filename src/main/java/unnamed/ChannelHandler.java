/*
 * Serves several platform channels from one class: the integer kind fixed at construction picks
 * the branch each callback takes, and the untyped target is cast to whatever that branch expects.
 * In onMethodCall, kind 0 handles speech, connectivity and settings calls against a SpeechTracker,
 * and every other kind handles a receipt picker and viewer against a PendingPicker. The listener
 * callbacks route results onward: onResult by kind, onSettingsResult through a ResultHolder, and
 * onError and onKeyEventReply to their receivers. If kind and target type do not match, the first
 * cast that uses target throws a ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelHandler implements MethodCallHandler, ResultListener, CompletionListener, ErrorListener, ReplyListener {
    /**
     * Selects the branch in onResult and onMethodCall; the same value decides which type target is
     * cast to.
     */
    public final int kind;
    /**
     * Receiver whose runtime type must match kind; it is cast without a null check.
     */
    public final Object target;

    public ChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(Object obj) {
        // Kind 3 does not use the settings response and runs the deferred action with its own
        // stored argument; kind 4 forwards a location; every other kind passes the raw value to a
        // pending callback.
        switch (this.kind) {
            case 3:
                SettingsResponse response = (SettingsResponse) obj;
                DeferredAction action = (DeferredAction) this.target;
                action.run(action.argument);
                return;
            case 4:
                ((LocationReceiver) this.target).onLocation((Location) obj);
                return;
            default:
                PendingCallback callback = (PendingCallback) this.target;
                callback.deliver(obj);
                return;
        }
    }

    @Override
    public void onSettingsResult(TaskImpl task) {
        // holder.result is cast to MethodResult, so the holder must already hold the channel
        // result when this callback arrives.
        ResultHolder holder = (ResultHolder) this.target;
        MethodResult result = (MethodResult) holder.result;
        if (task.isSuccessful()) {
            SettingsResponse response = (SettingsResponse) task.getResult();
            if (response != null) {
                SettingsStates states = response.result.states;
                // True when either flag is set: primary false and secondary true gives true, and
                // null states gives false.
                result.success((states != null && states.primaryEnabled) || (states != null && states.secondaryEnabled));
            } else {
                // A successful task with a null response gets the same error code 3 as a failed
                // task.
                result.error(StaticHelpers.errorCode(3), StaticHelpers.errorDescription(3), null);
            }
        } else {
            result.error(StaticHelpers.errorCode(3), StaticHelpers.errorDescription(3), null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Used only by openInternetSettings; it becomes true only when an activity start succeeds.
        boolean opened = false;
        switch (this.kind) {
            case 0:
                SpeechTracker speech = (SpeechTracker) this.target;
                SpeechQueue queue = speech.queue;
                Context context = speech.context;
                String method = call.method;
                switch (method) {
                    case "stopSpeech":
                        // The queue is emptied before the engine is stopped, so a later speakNext
                        // finds nothing that was queued before this call.
                        queue.clear();
                        try {
                            TextToSpeech tts = speech.tts;
                            if (tts != null) {
                                tts.stop();
                            }
                        } catch (Exception ignored) {
                        }
                        // Reports success even when tts.stop() threw.
                        result.success(null);
                        return;
                    case "speakWarning":
                        // Each argument is trimmed, and a missing one becomes an empty string,
                        // which then fails the length check.
                        String rawText = (String) call.argument("text");
                        String trimmedText = rawText != null ? StringsKt.trim(rawText).toString() : null;
                        String text = trimmedText != null ? trimmedText : "";
                        String rawFallback = (String) call.argument("englishFallback");
                        String trimmedFallback = rawFallback != null ? StringsKt.trim(rawFallback).toString() : null;
                        String fallback = trimmedFallback != null ? trimmedFallback : "";
                        String rawLanguage = (String) call.argument("language");
                        String trimmedLanguage = rawLanguage != null ? StringsKt.trim(rawLanguage).toString() : null;
                        String language = trimmedLanguage != null ? trimmedLanguage : "";
                        // Rejects text or fallback that is empty or over 260 characters, and any
                        // language other than en, si or ta; language "fr" returns false and leaves
                        // the queue untouched.
                        if (text.length() == 0 || text.length() > 260 || fallback.length() == 0 || fallback.length() > 260 || !SetsKt.setOf("en", "si", "ta").contains(language)) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        WarningUtterance utterance = new WarningUtterance(text, fallback, language);
                        boolean queued = false;
                        // A released tracker, or one not in the foreground, refuses the request
                        // even when the arguments are valid.
                        if (speech.released || !speech.foreground) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        // Stays 0 if the audio service throws, the mode is not normal or the
                        // ringer is silent, and 0 blocks queueing below.
                        int streamVolume = 0;
                        try {
                            AudioManager audioManager = (AudioManager) context.getSystemService("audio");
                            // Only a normal audio mode with a non-silent ringer may speak
                            if (audioManager.getMode() == AudioManager.MODE_NORMAL && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                        } catch (Exception ignored) {
                        }
                        // Queue at most two pending warnings while the stream is audible
                        if (streamVolume > 0 && queue.count < 2) {
                            queue.addLast(utterance);
                            TextToSpeech textToSpeech = speech.tts;
                            if (textToSpeech != null) {
                                // If the engine exists but is not ready, the utterance waits in
                                // the queue and queued is still reported true.
                                if (speech.ready) {
                                    speech.speakNext(textToSpeech);
                                }
                                queued = true;
                            } else {
                                try {
                                    // ready is cleared before the new engine is created; the
                                    // utterance stays queued until the tracker is marked ready.
                                    speech.ready = false;
                                    speech.tts = new TextToSpeech(context.getApplicationContext(), new TtsInitListener(speech));
                                    queued = true;
                                } catch (Exception ignored) {
                                    // If construction throws, the whole queue, this utterance
                                    // included, is discarded and queued stays false.
                                    queue.clear();
                                    speech.tts = null;
                                }
                            }
                        }
                        // Also false when the music stream is at volume 0 or two utterances are
                        // already queued.
                        result.success(Boolean.valueOf(queued));
                        return;
                    case "isInternetAvailable":
                        // Stays null if the connectivity service throws, so the caller receives
                        // null instead of a boolean.
                        Boolean available = null;
                        try {
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                            Network activeNetwork = connectivityManager.getActiveNetwork();
                            if (activeNetwork == null) {
                                available = Boolean.FALSE;
                            } else {
                                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                                if (capabilities == null) {
                                    available = Boolean.FALSE;
                                } else {
                                    // Needs both the internet and the validated capability; a
                                    // network that has internet but is not yet validated reports
                                    // false.
                                    available = Boolean.valueOf(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        result.success(available);
                        return;
                    case "openInternetSettings":
                        // On Android 10 (Q) and later the connectivity panel is tried first; older
                        // versions start with wireless settings.
                        Intent settingsIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY") : new Intent("android.settings.WIRELESS_SETTINGS");
                        try {
                            context.startActivity(settingsIntent);
                            opened = true;
                        } catch (Exception ignored) {
                            // Falls back to wireless settings when the first start throws; on
                            // older versions this repeats the same action.
                            try {
                                context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                                opened = true;
                            } catch (Exception ignoredFallback) {
                            }
                        }
                        // False only when both activity starts threw.
                        result.success(Boolean.valueOf(opened));
                        return;
                    default:
                        break;
                }
                // Any method name other than the three above reaches this line.
                result.notImplemented();
                return;
            default:
                // Every kind except 0 is treated as the receipt channel.
                PendingPicker receipts = (PendingPicker) this.target;
                Activity activity = receipts.activity;
                Map mimeExtensions = receipts.mimeExtensions;
                String action = call.method;
                if (action.equals("pick")) {
                    // Only one picker may be open at a time, because its result is held in
                    // result until the activity result arrives.
                    if (receipts.result != null) {
                        result.error("BUSY", "A receipt picker is already open.", null);
                    } else {
                        // Stored before launch so the activity result can complete it, and cleared
                        // if the launch throws so that later picks are not refused as BUSY.
                        receipts.result = result;
                        try {
                            Intent pickIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            pickIntent.addCategory("android.intent.category.OPENABLE");
                            pickIntent.setType("*/*");
                            // The picker is limited to the MIME types that are keys of
                            // mimeExtensions; the values are the file extensions used by open.
                            pickIntent.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeExtensions.keySet().toArray(new String[0]));
                            activity.startActivityForResult(pickIntent, receipts.requestCode);
                        } catch (Exception ignored) {
                            receipts.result = null;
                            result.error("PICKER", "The document picker is unavailable.", null);
                        }
                    }
                } else if (action.equals("open")) {
                    byte[] bytes = (byte[]) call.argument("bytes");
                    String mime = (String) call.argument("mime");
                    // Null, empty or oversized bytes, or a MIME type missing from the map, are
                    // answered with RECEIPT.
                    if (!(bytes == null || bytes.length == 0 || bytes.length > PickerTask.MAX_BYTES) && mimeExtensions.containsKey(mime)) {
                        try {
                            File receiptDir = new File(activity.getCacheDir(), "expense-receipts");
                            // The result of mkdirs is not checked; a missing directory makes the
                            // file write below throw, and that is reported as OPEN.
                            receiptDir.mkdirs();
                            File[] cachedFiles = receiptDir.listFiles();
                            if (cachedFiles != null) {
                                // Drop receipts cached more than a day ago
                                ArrayList expired = new ArrayList();
                                for (File cached : cachedFiles) {
                                    // Age is measured from lastModified, and the outcome of each
                                    // delete is ignored.
                                    if (System.currentTimeMillis() - cached.lastModified() > 86400000) {
                                        expired.add(cached);
                                    }
                                }
                                Iterator it = expired.iterator();
                                while (it.hasNext()) {
                                    ((File) it.next()).delete();
                                }
                            }
                            // A random UUID plus the extension mapped to mime gives each opened
                            // receipt its own file name.
                            File receiptFile = new File(receiptDir, UUID.randomUUID().toString() + mimeExtensions.get(mime));
                            FileOutputStream stream = new FileOutputStream(receiptFile);
                            try {
                                stream.write(bytes);
                            } catch (Throwable th) {
                                // On a write failure the stream is closed with the throwable
                                // attached and the error is rethrown, and the outer catch turns it
                                // into OPEN.
                                CloseableKt.closeFinally(stream, th);
                                throw th;
                            }
                            stream.close();
                            // The authority is the package name plus ".expensefiles";
                            // getUriForFile throws unless a FileProvider with that authority
                            // covers the cache directory.
                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".expensefiles", receiptFile);
                            Intent viewIntent = new Intent("android.intent.action.VIEW");
                            viewIntent.setDataAndType(uri, mime);
                            // The viewer may read the content URI.
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(viewIntent);
                            result.success(null);
                            return;
                        } catch (Exception ignored) {
                        }
                        // Reached when any step from directory setup to startActivity throws,
                        // including when no installed app can view the type.
                        result.error("OPEN", "Install a compatible receipt viewer, then try again.", null);
                    } else {
                        result.error("RECEIPT", "Invalid receipt file.", null);
                    }
                } else {
                    result.notImplemented();
                }
                return;
        }
    }

    @Override
    public void onError(Exception exc) {
        // Any failure of the last-location lookup is logged and sent to the receiver as code 2;
        // the exception itself is not passed on.
        LocationReceiver receiver = (LocationReceiver) this.target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        receiver.onError(2);
    }

    @Override
    public void onKeyEventReply(Object obj) {
        // Stays false when the reply is null or has no readable "handled" boolean; the callback is
        // reached through the target ChannelHandler's own target.
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) ((ChannelHandler) this.target).target).onHandled(handled);
    }
}
