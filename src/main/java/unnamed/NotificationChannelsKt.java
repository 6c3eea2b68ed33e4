package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** The trip tracking notification channel, and the foreground starts of the tracking service. */
public final class NotificationChannelsKt {
    private static final String CHANNEL_ID = "wst_vantrack_tracking";

    private NotificationChannelsKt() {
    }

    public static NotificationChannel newChannel() {
        return new NotificationChannel(CHANNEL_ID, "Trip tracking",
                NotificationManager.IMPORTANCE_LOW);
    }

    /** An ongoing notification needs no badge on the app icon. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** The channel stays silent. */
    public static void finishChannelSetup(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void startForegroundCompatFromBoot(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
