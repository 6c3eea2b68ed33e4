/*
 * On any broadcast it receives, without checking the intent action, starts `TrackingService` with
 * the ENSURE_TRACKING action, but only if the shared tracking preferences still mark a trip
 * active. It mirrors `MainActivity.ensureTrackingIfActive`, except that it uses a separate
 * boot-specific foreground-start helper on Android O and later.
 */
package lk.wst.vantrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import unnamed.NotificationChannelsKt;

/** Restarts the tracking service when a trip is still marked active. */
public final class TrackingBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences p = context.getSharedPreferences("wst_vantrack_tracking", Context.MODE_PRIVATE);
        if (!p.getBoolean("active", false)) return;
        Intent i = new Intent(context, TrackingService.class);
        i.setAction("lk.wst.vantrack.ENSURE_TRACKING");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelsKt.startForegroundCompatFromBoot(context, i);
            } else {
                context.startService(i);
            }
        } catch (Throwable ignored) { }
    }
}
