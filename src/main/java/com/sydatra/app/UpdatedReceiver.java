package com.sydatra.app;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * After a self-update replaced the package, reads the marker written before
 * the install commit and, when it is fresh, relaunches the app directly
 * (before Android 10) or posts a notification that opens it.
 */
public class UpdatedReceiver extends BroadcastReceiver {

    /**
     * Also used as the request code of the notification's PendingIntent.
     */
    static final int NOTIFICATION_ID = 7301;
    static final String CHANNEL = "updates";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; an older marker is ignored.
     */
    private static final long FRESH_MS = 60 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        // Runs only for the broadcast sent when this app's own package is replaced.
        showIfMarker(context);
    }

    /**
     * One-shot: the marker is removed before it is checked, so a marker triggers at most one
     * relaunch or notification.
     */
    static void showIfMarker(Context context) {
        long at;
        // Read and clear the marker under one lock.
        synchronized (UpdatedReceiver.class) {
            SharedPreferences p = UpdatePlugin.prefs(context);
            at = p.getLong(UpdatePlugin.KEY_RELAUNCH, 0);
            // commit() rather than apply(), so a caller that takes the lock next sees the marker
            // gone.
            p.edit().remove(UpdatePlugin.KEY_RELAUNCH).commit();
        }
        // 0 means no marker was stored.
        if (at <= 0 || System.currentTimeMillis() - at > FRESH_MS) return;

        Intent launch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity there is nothing to open.
        if (launch == null) return;
        launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );

        // Before Android 10 the activity can be started straight from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                context.startActivity(launch);
                return;
            } catch (Exception e) {
                // Fall through to the notification.
            }
        }

        NotificationManager nm = channel(context);
        if (nm == null) return;
        // Stays "" if the lookup fails; versionName itself can also be null.
        String version = "";
        try {
            version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Not expected for the installed app.
        }

        // Immutable, since nothing needs to fill in the launch intent.
        PendingIntent activity = PendingIntent.getActivity(
            context, NOTIFICATION_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
            Build.VERSION.SDK_INT >= 33
                // Splash screen with the app icon.
                ? ActivityOptions.makeBasic()
                    .setSplashScreenStyle(android.window.SplashScreen.SPLASH_SCREEN_STYLE_ICON)
                    .toBundle()
                : null
        );
        // Remove the other update notification.
        nm.cancel(InstallStatusReceiver.CONFIRM_NOTIFICATION_ID);
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chipok)
            .setColor(ContextCompat.getColor(context, R.color.chipok_red))
            .setContentTitle(context.getString(R.string.update_done_title, version))
            .setContentText(context.getString(R.string.update_done_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setTimeoutAfter(10 * 60 * 1000L)
            .setContentIntent(activity)
            .build());
    }

    /** Returns the notification manager with the update channel created, or
     * null when notifications cannot be posted. */
    static NotificationManager channel(Context context) {
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return null;
        // From API 33 posting needs the runtime permission; without it nothing is shown.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again keeps the user's settings for it.
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, context.getString(R.string.update_channel),
                NotificationManager.IMPORTANCE_HIGH
            ));
        }
        return nm;
    }

    /** Cancels both update notifications. */
    static void clear(Context context) {
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.cancel(NOTIFICATION_ID);
        nm.cancel(InstallStatusReceiver.CONFIRM_NOTIFICATION_ID);
    }
}
