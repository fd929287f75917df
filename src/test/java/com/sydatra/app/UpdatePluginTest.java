/*
 * Robolectric tests that drive the ChipokUpdate plugin through Device messages while a local
 * HttpServer on port 8765 serves APK bytes from the files map. Each test starts from launch(): the
 * activity is running, installs from the app are not yet allowed, and the installed package is
 * signed with the "release" key. call() sends a message with a fresh id and parses its reply, and
 * errorCode() asserts a failure and returns its code. stop() opens the latch before stopping the
 * server, so a request held on /slow cannot outlive the test.
 */
package com.sydatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 7 to 11: ChipokUpdate's info, notification permission, download, install settings and install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSigningPackageManager.class)
public class UpdatePluginTest {

    /**
     * Must match the address the server binds in launch(); download() builds every URL from it, so
     * a URL on another port, such as localhost:9, is what the argument check rejects.
     */
    static final String ORIGIN = "http://localhost:8765";
    private MainActivity activity;
    private HttpServer portal;
    /**
     * Maps a request path to the bytes served for it; concurrent because the server thread reads
     * it while the test thread writes it through serve().
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request, 404s included; the download tests read it to prove a cached APK was
     * not fetched again and to see that the slow request has reached the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Single-use latch that holds requests for /slow until the test, or stop(), counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Message id counter; JUnit makes a new instance per test, so ids start again at u1 in each
     * test.
     */
    private int ids;

    @Before
    public void launch() throws Exception {
        activity = Device.launch().get();
        // The user has not yet allowed installs from this app.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The installed app is signed with the "release" key.
        File release = UpdateApks.key("release");
        // The release key's certificate becomes the installed app's signer, so an APK signed with
        // "other" fails the download's signature check.
        Signature signer = new Signature(UpdateApks.certificate(release, "release"));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.sydatra.app").signingInfo =
            ShadowSigningPackageManager.signingInfo(List.of(signer));
        // Backlog 0 lets the system choose its default queue length.
        portal = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        portal.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // There is no files entry for /slow, so once released this request always ends in 404.
            if (path.equals("/slow")) awaitRelease();
            byte[] body = files.get(path);
            // A length of -1 tells HttpServer to send no body, which suits the 404 case.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // Closing ends the exchange on both paths, so the client is not left waiting.
            exchange.close();
        });
        portal.start();
    }

    @After
    public void stop() {
        // Counted down before stopping so a handler thread blocked in awaitRelease() returns at
        // once instead of after its 10 second limit.
        release.countDown();
        portal.stop(0);
    }

    /**
     * Waits at most 10 seconds, then lets the request go on; an interrupt is restored rather than
     * swallowed.
     */
    private void awaitRelease() {
        try {
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private JSObject call(String method, String options) throws Exception {
        // Pre-increment, so the first call in a test uses id u1.
        String id = "u" + ++ids;
        String reply = Device.call(activity, id, "ChipokUpdate", method, options);
        assertNotNull(method + " got no reply", reply);
        return Device.json(reply);
    }

    /**
     * Uses the whole reply as the assertion message, so a failing test shows what came back; a
     * reply with no error object fails here too.
     */
    private static String errorCode(JSObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBool("success"));
        return reply.getJSObject("error").getString("code");
    }

    private static String download(String path, String sha256, int versionCode) {
        return "{\"url\":\"" + ORIGIN + path + "\",\"sha256\":\"" + sha256 + "\",\"versionCode\":" + versionCode + "}";
    }

    /** Serves an APK of the version signed with the key; returns its SHA-256. */
    private String serve(String path, int versionCode, String key) throws Exception {
        // The bytes are stored before the hash is returned, so the path can be fetched as soon as
        // serve() ends.
        byte[] apk = UpdateApks.apk(versionCode, UpdateApks.key(key), key);
        files.put(path, apk);
        return UpdateApks.sha256(apk);
    }

    // Job 7 -------------------------------------------------------------------------------------

    @Test
    public void infoReportsTheBuildAndAFreshStoredResultOnce() throws Exception {
        // Install permission is granted here so canInstall reads true in the first info call.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A result one minute old is inside the 30 minute window, so info reports it.
        UpdatePlugin.prefs(activity).edit().putString("last_result", "blocked")
            .putLong("last_result_at", System.currentTimeMillis() - 60_000).commit();

        JSObject info = call("info", "{}").getJSObject("data");
        // 24 is the installed versionCode, which is also why a version 24 APK counts as not newer
        // below.
        assertEquals(24, info.getInt("versionCode"));
        assertEquals("1.24", info.getString("versionName"));
        assertTrue(info.getBool("selfUpdate"));
        assertTrue(info.getBool("canInstall"));
        assertTrue(info.getBool("notificationsGranted"));
        assertEquals(35, info.getInt("sdk"));
        assertEquals("robolectric", info.getString("maker"));
        assertEquals("blocked", info.getString("lastResult"));
        // A second call no longer reports it: a fresh result is handed out once.
        assertFalse(call("info", "{}").getJSObject("data").has("lastResult"));

        // A result over 30 minutes old is not reported, and is removed all the same.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // 31 minutes is just past the window.
        UpdatePlugin.prefs(activity).edit().putString("last_result", "aborted")
            .putLong("last_result_at", System.currentTimeMillis() - 31 * 60_000).commit();
        info = call("info", "{}").getJSObject("data");
        assertFalse(info.getBool("canInstall"));
        assertFalse(info.has("lastResult"));
        assertFalse(UpdatePlugin.prefs(activity).contains("last_result"));
    }

    // Job 8 -------------------------------------------------------------------------------------

    @Test
    public void notificationPermissionIsCheckedAndRequested() throws Exception {
        // Before any request the notification permission reads as "prompt".
        assertEquals("prompt", call("checkPermissions", "{}").getJSObject("data").getString("notifications"));

        String id = "perm";
        // Posted rather than called, because the reply only comes after the permission result;
        // Device.until waits for the request to appear.
        Device.post(activity, Device.message(id, "ChipokUpdate", "requestPermissions", "{}"));
        ShadowActivity.PermissionsRequest asked = Device.until(() -> shadowOf(activity).getLastRequestedPermission());
        assertNotNull(asked);
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(asked.requestedPermissions));
        // The user allows it in the system dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric shows no dialog, so the result is handed to the activity by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        JSObject reply = Device.json(Device.reply(id));
        assertEquals("granted", reply.getJSObject("data").getString("notifications"));
    }

    // Job 9 -------------------------------------------------------------------------------------

    @Test
    public void downloadFetchesChecksAndStagesTheUpdateWithProgress() throws Exception {
        String sha = serve("/updates/app-25.apk", 25, "release");
        Device.post(activity, Device.message("progress", "ChipokUpdate", "addListener", "{\"eventName\":\"progress\"}"));

        // The hash is sent in upper case and still matches.
        JSObject reply = call("download", download("/updates/app-25.apk", sha.toUpperCase(), 25));
        assertTrue(reply.toString(), reply.getBool("success"));
        long size = files.get("/updates/app-25.apk").length;
        assertEquals(25, reply.getJSObject("data").getInt("versionCode"));
        assertEquals(size, reply.getJSObject("data").getLong("size"));
        // Waits for a progress event whose received and total both equal the APK size.
        assertNotNull(Device.await("\"received\":" + size + ",\"total\":" + size));
        assertTrue(new File(activity.getCacheDir(), "update/chipok-25.apk").isFile());
        assertEquals(1, hits.get());

        // A matching cached APK is reused without fetching it again.
        assertTrue(call("download", download("/updates/app-25.apk", sha, 25)).getBool("success"));
        // Still one request: the staged chipok-25.apk was checked and reused.
        assertEquals(1, hits.get());
    }

    @Test
    public void downloadChecksItsArgumentsAndRunsOneAtATime() throws Exception {
        String sha = serve("/updates/app-25.apk", 25, "release");
        // A URL outside ORIGIN is refused before any fetch.
        assertEquals("bad_args", errorCode(call("download",
            "{\"url\":\"http://localhost:9/updates/app-25.apk\",\"sha256\":\"" + sha + "\",\"versionCode\":25}")));
        // A hash that is not a full SHA-256 is refused the same way.
        assertEquals("bad_args", errorCode(call("download", download("/updates/app-25.apk", "abc", 25))));

        Device.post(activity, Device.message("slow", "ChipokUpdate", "download", download("/slow", sha, 25)));
        // Waits until the server has seen the slow request, so the plugin is surely mid-download
        // when the next call arrives.
        assertNotNull(Device.until(() -> hits.get() > 0 ? Boolean.TRUE : null));
        assertEquals("busy", errorCode(call("download", download("/updates/app-25.apk", sha, 25))));
        // Lets the slow request finish so its reply can be read.
        release.countDown();
        // The slow URL ends in HTTP 404.
        assertEquals("network", errorCode(Device.json(Device.reply("slow"))));
    }

    @Test
    public void downloadRejectsWithTheCodeOfTheFailedCheck() throws Exception {
        String sha = serve("/updates/app-25.apk", 25, "release");
        // Dropping the first character and appending a digit keeps 64 hex characters yet always
        // changes the hash: e.g. "a1b2…" becomes "1b2…0", and a leading '0' gets '1' appended
        // instead.
        String wrong = sha.substring(1) + (sha.charAt(0) == '0' ? "1" : "0");
        assertEquals("checksum", errorCode(call("download", download("/updates/app-25.apk", wrong, 25))));
        // The APK must be exactly the version asked for.
        assertEquals("bad_apk", errorCode(call("download", download("/updates/app-25.apk", sha, 27))));

        sha = serve("/updates/app-24.apk", 24, "release");
        // Version 24 equals the installed versionCode.
        assertEquals("not_newer", errorCode(call("download", download("/updates/app-24.apk", sha, 24))));

        sha = serve("/updates/other-26.apk", 26, "other");
        assertEquals("signature", errorCode(call("download", download("/updates/other-26.apk", sha, 26))));
        // An APK rejected for its signature is not left staged.
        assertFalse(new File(activity.getCacheDir(), "update/chipok-26.apk").exists());
    }

    // Job 10 ------------------------------------------------------------------------------------

    @Test
    public void installSettingsOpenForTheAppAndAnswerOnReturn() throws Exception {
        // Posted because the reply only comes once the user returns from the settings screen.
        Device.post(activity, Device.message("settings", "ChipokUpdate", "openInstallSettings", "{}"));
        ShadowActivity.IntentForResult started = Device.until(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(started);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.getAction());
        // The package URI opens the setting for this app alone.
        assertEquals("package:com.sydatra.app", started.intent.getDataString());
        // The user allows installs and comes back.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The screen returns RESULT_CANCELED, yet the test expects canInstall true, so the reply
        // follows the permission state, not the result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Device.json(Device.reply("settings")).getJSObject("data").getBool("canInstall"));

        // Already granted: answered at once, with no screen.
        assertTrue(call("openInstallSettings", "{}").getJSObject("data").getBool("canInstall"));
        // No settings activity was started for the second call.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // Job 11 ------------------------------------------------------------------------------------

    @Test
    public void installCommitsTheStagedApkToPackageInstaller() throws Exception {
        // Nothing is staged yet, so install fails with not_ready.
        assertEquals("not_ready", errorCode(call("install", "{}")));
        String sha = serve("/updates/app-25.apk", 25, "release");
        assertTrue(call("download", download("/updates/app-25.apk", sha, 25)).getBool("success"));
        // An APK is staged, but installs from the app are still not allowed.
        assertEquals("permission", errorCode(call("install", "{}")));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("install", "{}").getBool("success"));
        // The committed session's id is kept under KEY_SESSION; -1 would mean none was stored.
        int session = UpdatePlugin.prefs(activity).getInt(UpdatePlugin.KEY_SESSION, -1);
        assertNotNull(activity.getPackageManager().getPackageInstaller().getSessionInfo(session));
        assertTrue(UpdatePlugin.prefs(activity).getLong(UpdatePlugin.KEY_RELAUNCH, 0) > 0);
        // Committed with its status intent for InstallStatusReceiver.
        Intent status = null;
        // Keeps the last broadcast with ACTION_STATUS, then checks it is aimed at
        // InstallStatusReceiver.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (UpdatePlugin.ACTION_STATUS.equals(sent.getAction())) status = sent;
        }
        assertNotNull(status);
        assertEquals(InstallStatusReceiver.class.getName(), status.getComponent().getClassName());
    }
}
