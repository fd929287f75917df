/*
 * Handles PackageInstaller status broadcasts for the app's own update session. It first checks the
 * session id against the one stored in the shared preferences from UpdatePlugin.prefs, and marks a
 * final result as applied there so it is not applied twice. After that, a pending-user-action
 * status goes to confirm. A success shows the updated notice and is emitted. Any other status
 * clears the relaunch timestamp and emits a short code, which is stored with a time only when
 * UpdatePlugin.emit returns false.
 */
package com.sydatra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class InstallStatusReceiver extends BroadcastReceiver {

    /**
     * A fixed id means each new confirmation notification replaces the one shown before it.
     */
    static final int CONFIRM_NOTIFICATION_ID = 7302;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!UpdatePlugin.ACTION_STATUS.equals(intent.getAction())) return;

        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        SharedPreferences prefs = UpdatePlugin.prefs(context);

        // Only results for the session started by the app are handled, and a
        // final result is applied at most once per session, so repeated
        // broadcasts cannot overwrite an earlier outcome.
        boolean pending = status == PackageInstaller.STATUS_PENDING_USER_ACTION;
        // The class lock makes the checks and the marking one atomic step for concurrent
        // broadcasts in this process, and commit writes the final mark before the lock is
        // released.
        synchronized (InstallStatusReceiver.class) {
            // With no stored session the default Integer.MIN_VALUE matches no real id, so every
            // broadcast is dropped; a missing session extra (-1) is dropped too unless -1 was
            // stored.
            if (sessionId != prefs.getInt(UpdatePlugin.KEY_SESSION, Integer.MIN_VALUE)) return;
            // Pending statuses skip this check and are never marked, so the confirmation can be
            // offered again for the same session.
            if (!pending && sessionId == prefs.getInt(UpdatePlugin.KEY_FINAL, Integer.MIN_VALUE)) return;
            if (!pending) prefs.edit().putInt(UpdatePlugin.KEY_FINAL, sessionId).commit();
        }
        if (pending) {
            confirm(context, intent, sessionId, prefs);
            UpdatePlugin.emit("pending_user", status, null);
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdatedReceiver.showIfMarker(context);
            UpdatePlugin.emit("success", status, null);
            return;
        }
        // A failure removes the relaunch timestamp that confirm recorded.
        prefs.edit().remove(UpdatePlugin.KEY_RELAUNCH).apply();
        String code = code(status);
        // The code and current time are kept in preferences only when emit returns false.
        if (!UpdatePlugin.emit(code, status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))) {
            prefs.edit().putString(UpdatePlugin.KEY_RESULT, code).putLong(UpdatePlugin.KEY_RESULT_AT, System.currentTimeMillis()).apply();
        }
    }

    // The installation has to be confirmed by the user. While the app is in
    // the foreground the confirmation screen is started directly; otherwise
    // (or if that fails) a notification carrying the confirmation intent is
    // shown, provided the notification channel is available.
    private static void confirm(Context context, Intent intent, int sessionId, SharedPreferences prefs) {
        // From API 33 the typed getParcelableExtra is used; older versions use the untyped form.
        Intent confirm = Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm == null) return;
        prefs.edit().putLong(UpdatePlugin.KEY_RELAUNCH, System.currentTimeMillis()).apply();

        Activity foreground = MainActivity.foreground();
        if (foreground != null) {
            try {
                foreground.startActivity(confirm);
                return;
            } catch (Exception ignored) {
                // Fall back to a notification.
            }
        }

        NotificationManager manager = UpdatedReceiver.channel(context);
        if (manager == null) return;
        // Using sessionId as the request code keeps one PendingIntent per session, and
        // FLAG_UPDATE_CURRENT refreshes its confirmation intent if one already exists.
        PendingIntent pending = PendingIntent.getActivity(context, sessionId, confirm,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(CONFIRM_NOTIFICATION_ID, new NotificationCompat.Builder(context, UpdatedReceiver.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chipok)
            .setColor(ContextCompat.getColor(context, R.color.chipok_red))
            .setContentTitle(context.getString(R.string.update_confirm_title))
            .setContentText(context.getString(R.string.update_confirm_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build());
    }

    // Short machine code for a PackageInstaller failure status.
    static String code(int status) {
        // Example: STATUS_FAILURE_CONFLICT maps to "signature", while any status not listed, such
        // as STATUS_FAILURE, maps to "failed".
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "signature";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            default: return "failed";
        }
    }
}
