/*
 * Drives the app's install-result and package-replaced receivers the way the OS would, then checks
 * what reaches the page, the notifications and the stored preferences. Each test starts from an
 * activity that is already launched, with a stored session id and a fresh relaunch marker, and
 * with the page listening for installStatus events. The private result helper sends an explicit
 * PackageInstaller status broadcast and runs the main looper, so that a test can assert right
 * after it.
 */
package com.sydatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 12 and 13: the OS's install result and package-replaced broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class InstallResultTest {

    /**
     * Must equal the session stored in setup; a result carrying any other session id is expected
     * to be ignored.
     */
    private static final int SESSION = 7;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        controller = Device.launch();
        activity = controller.get();
        // Grants the notification permission before any result is sent, because most of these
        // tests look for posted notifications.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager = activity.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
        // The same preferences that UpdatePlugin reads, so the values written here are the ones
        // the receivers see.
        prefs = UpdatePlugin.prefs(activity);
        // install() stored its session and relaunch marker before committing.
        prefs.edit().putInt(UpdatePlugin.KEY_SESSION, SESSION)
            .putLong(UpdatePlugin.KEY_RELAUNCH, System.currentTimeMillis()).commit();
        // Registers a page listener for installStatus under callback id "status"; the events it
        // receives carry a "status" field, and Device.await searches the recorded scripts for that
        // text.
        Device.post(activity, Device.message("status", "ChipokUpdate", "addListener", "{\"eventName\":\"installStatus\"}"));
    }

    /** Sends PackageInstaller's result for a session as the OS does. */
    private void result(int session, int status, Intent confirm) {
        // setClass makes the broadcast explicit, so it reaches InstallStatusReceiver without an
        // intent filter, in the same form as PackageInstaller's status intent.
        Intent intent = new Intent(UpdatePlugin.ACTION_STATUS).setClass(activity, InstallStatusReceiver.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
        activity.sendBroadcast(intent);
        // Runs the queued main-looper work, so the receiver has finished before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    // Job 12 ------------------------------------------------------------------------------------

    @Test
    public void pendingUserActionConfirmsInTheForegroundElseByNotification() {
        Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL);
        // While the activity is in the foreground, the confirm intent is started directly, and the
        // page is told the result is pending on the user.
        result(SESSION, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(activity).getNextStartedActivity().getAction());
        assertNotNull(Device.await("\"status\":\"pending_user\""));

        // Once paused, the same result must not start an activity; it posts a confirm notification
        // on the update channel instead.
        controller.pause();
        result(SESSION, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Notification notification = notifications.getNotification(InstallStatusReceiver.CONFIRM_NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals(UpdatedReceiver.CHANNEL, notification.getChannelId());
        assertEquals(activity.getString(R.string.update_confirm_title), title(notification));
    }

    @Test
    public void successNotifiesOnceAndTellsThePage() {
        result(SESSION, PackageInstaller.STATUS_SUCCESS, null);
        Notification notification = notifications.getNotification(UpdatedReceiver.NOTIFICATION_ID);
        assertEquals(activity.getString(R.string.update_done_title, "1.24"), title(notification));
        assertNotNull(Device.await("\"status\":\"success\""));

        // A repeated final result, or one for another session, changes nothing.
        manager.cancelAll();
        // The first success consumed the relaunch marker, so a fresh one is put back; any
        // notification is then held back only by the repeat check or the session check.
        prefs.edit().putLong(UpdatePlugin.KEY_RELAUNCH, System.currentTimeMillis()).commit();
        result(SESSION, PackageInstaller.STATUS_SUCCESS, null);
        result(SESSION + 1, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(0, notifications.size());
    }

    @Test
    public void failureGoesToThePageOrIsKeptForInfo() {
        result(SESSION, PackageInstaller.STATUS_FAILURE_BLOCKED, null);
        assertNotNull(Device.await("\"status\":\"blocked\""));
        // A failure the page has received removes the relaunch marker and keeps no stored result.
        assertFalse(prefs.contains(UpdatePlugin.KEY_RELAUNCH));
        assertFalse(prefs.contains(UpdatePlugin.KEY_RESULT));

        // With the app closed there is no live plugin: the code is kept for info().
        controller.pause().stop().destroy();
        // Points the stored session at the new id, so the next result passes the session check.
        prefs.edit().putInt(UpdatePlugin.KEY_SESSION, SESSION + 1).commit();
        result(SESSION + 1, PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals("storage", prefs.getString(UpdatePlugin.KEY_RESULT, null));

        // Expected codes, index by index with the statuses below: CONFLICT maps to "signature",
        // and both STATUS_FAILURE and a status outside the list such as 99 map to "failed".
        String[] codes = {"blocked", "aborted", "invalid", "signature", "storage", "incompatible", "failed", "failed"};
        int[] statuses = {PackageInstaller.STATUS_FAILURE_BLOCKED, PackageInstaller.STATUS_FAILURE_ABORTED,
            PackageInstaller.STATUS_FAILURE_INVALID, PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_STORAGE, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            PackageInstaller.STATUS_FAILURE, 99};
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], InstallStatusReceiver.code(statuses[i]));
    }

    // Job 13 ------------------------------------------------------------------------------------

    @Test
    public void packageReplacedNotifiesOnlyWithAFreshMarkerAndResumeClears() {
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.getPackageName());
        // The marker written in setup is fresh, so this broadcast posts the update notification
        // and consumes the marker.
        activity.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(UpdatedReceiver.NOTIFICATION_ID);
        assertEquals("Updated to 1.24", title(notification));
        // The notification's content intent is expected to open MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertFalse(prefs.contains(UpdatePlugin.KEY_RELAUNCH));

        // MainActivity's resume clears the update notifications.
        controller.pause().resume();
        assertNull(notifications.getNotification(UpdatedReceiver.NOTIFICATION_ID));

        // No marker, or one over an hour old: nothing is posted.
        activity.sendBroadcast(replaced);
        // 61 minutes puts the marker just past the one-hour limit.
        prefs.edit().putLong(UpdatePlugin.KEY_RELAUNCH, System.currentTimeMillis() - 61 * 60_000).commit();
        activity.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
