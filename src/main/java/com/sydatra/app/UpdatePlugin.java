/*
 * Downloads, checks and installs a newer build of this same app, driven from JavaScript in a fixed
 * order: info() reports the installed build and any stored install result, download() fetches and
 * verifies an APK on a background thread and records it in `ready`, and install() streams that
 * file into a PackageInstaller session and commits it. One single-thread executor runs all
 * download and install work, and `busy` keeps two downloads from running at once. The install
 * outcome arrives later through a broadcast to InstallStatusReceiver; it reaches the page through
 * emit() or through the prefs keys below. UpdatedReceiver reads the same prefs after the package
 * is replaced.
 */
package com.sydatra.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Self-update: fetch the APK from the origin of the Capacitor server, verify
 * its SHA-256, application id, version and signing certificate here, and
 * hand the staged bytes to the system PackageInstaller.
 */
@CapacitorPlugin(
    name = "ChipokUpdate",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
    }
)
public class UpdatePlugin extends Plugin {

    // Name of the private SharedPreferences file shared with the receivers, which reach it through
    // the static prefs() helper without needing a plugin instance.
    static final String PREFS = "chipok_update";
    // Install results are handed over through prefs and picked up via info().
    static final String KEY_RESULT = "last_result";
    static final String KEY_RESULT_AT = "last_result_at";
    static final String KEY_SESSION = "session_id";
    static final String KEY_FINAL = "final_session";
    // Timestamp set just before the session commit; UpdatedReceiver reads and clears it once the
    // package has been replaced, and ignores it when it is older than one hour.
    static final String KEY_RELAUNCH = "relaunch_after_update";
    // Action set on the explicit status intent built in install(), so the status broadcast can be
    // told apart from others.
    static final String ACTION_STATUS = "com.sydatra.app.UPDATE_STATUS";
    // Live plugin instance, so a status can reach the WebView directly.
    private static volatile UpdatePlugin live;
    // Upper bound on the downloaded APK size.
    private static final long MAX_APK_BYTES = 100L * 1024 * 1024;

    // A single worker runs every download and install job one after another; shutting it down on
    // destroy interrupts a running fetch.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    // Set only after fetch() and verify() both succeed, so install() never sees an unverified
    // file.
    private volatile File ready;
    // Raised before the job is queued and cleared in its finally block, so any failure still frees
    // it.
    private volatile boolean busy;

    // Publishes this instance so the static emit() can reach the WebView.
    @Override
    public void load() { live = this; }

    @Override
    protected void handleOnDestroy() {
        // Clears the reference only if it still points here, so a newer instance that already
        // loaded keeps its registration.
        if (live == this) live = null;
        io.shutdownNow();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Installed build + capability snapshot; also the pickup point for a stored
     * install result. */
    @PluginMethod
    public void info(PluginCall call) {
        Context context = getContext();
        JSObject out = new JSObject();
        PackageInfo self = selfInfo(0);
        // selfInfo(0) returns null only when the package lookup fails; the fields then fall back
        // to 0 and an empty name.
        out.put("versionCode", self != null ? versionCode(self) : 0L);
        out.put("versionName", self != null ? self.versionName : "");
        out.put("selfUpdate", BuildConfig.SELF_UPDATE);
        out.put("canInstall", canInstall());
        out.put(
            "notificationsGranted",
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        );
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("maker", Build.MANUFACTURER != null
            ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "");

        SharedPreferences p = prefs(context);
        String result = p.getString(KEY_RESULT, null);
        long at = p.getLong(KEY_RESULT_AT, 0);
        // Results older than 30 minutes are not reported; the stored fields
        // are removed either way.
        if (result != null && System.currentTimeMillis() - at < 30 * 60 * 1000) {
            out.put("lastResult", result);
        }
        if (result != null) {
            p.edit().remove(KEY_RESULT).remove(KEY_RESULT_AT).apply();
        }
        call.resolve(out);
    }

    /**
     * {url, sha256, versionCode} → resolves {versionCode, size} once the APK
     * staged in cacheDir is fully downloaded, hashed and Android-verified.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        Integer versionCode = call.getInt("versionCode");
        // Rejects URLs off the app's own server origin, hashes that are not exactly 64 hex digits
        // in either case, and version codes below 1.
        if (url == null || !sameServer(url) || sha256 == null || !sha256.matches("(?i)[0-9a-f]{64}") || versionCode == null || versionCode < 1) {
            call.reject("bad arguments", "bad_args");
            return;
        }
        if (busy) {
            call.reject("already downloading", "busy");
            return;
        }
        busy = true;
        io.execute(() -> {
            try {
                // Lowercasing matches the output of hex(), which always writes lowercase digits.
                File apk = fetch(url, sha256.toLowerCase(Locale.ROOT), versionCode);
                verify(apk, versionCode);
                ready = apk;
                JSObject out = new JSObject();
                out.put("versionCode", versionCode);
                out.put("size", apk.length());
                call.resolve(out);
            } catch (UpdateError e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                // Out-of-space failures are reported as "storage", all others as "network".
                String detail = String.valueOf(e.getMessage());
                // Codes are chosen by scanning the exception message, so a null message becomes
                // the string "null" and is reported as "network".
                String code = detail.contains("ENOSPC") || detail.contains("No space")
                    ? "storage" : "network";
                call.reject(detail, code);
            } finally {
                busy = false;
            }
        });
    }

    /** Opens the per-app "install unknown apps" toggle (API 26+). Resolves whether it is now granted. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // Below API 26 there is no per-app toggle, and canInstall() is already true; both cases
        // resolve at once without opening settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || canInstall()) {
            resolveCanInstall(call);
            return;
        }
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName())
        );
        // The result is routed by name to onInstallSettings below.
        startActivityForResult(call, intent, "onInstallSettings");
    }

    @ActivityCallback
    private void onInstallSettings(PluginCall call, ActivityResult result) {
        // The activity's result code is ignored; the permission is queried again instead, because
        // the user may have toggled it either way.
        if (call == null) return;
        resolveCanInstall(call);
    }

    /** Hands the staged APK to PackageInstaller and commits the session. */
    @PluginMethod
    public void install(PluginCall call) {
        File apk = ready;
        // The file can disappear after a successful download, because a later download() for
        // another version clears the whole update directory. This check then rejects with
        // not_ready.
        if (apk == null || !apk.isFile()) {
            call.reject("nothing downloaded", "not_ready");
            return;
        }
        if (!canInstall()) {
            call.reject("install permission not granted", "permission");
            return;
        }
        io.execute(() -> {
            // Declared outside the try so the catch block can abandon a half-written session.
            PackageInstaller.Session session = null;
            try {
                Context context = getContext();
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();

                // Abandon this app's earlier sessions so repeated attempts never pile up.
                for (PackageInstaller.SessionInfo stale : installer.getMySessions()) {
                    try {
                        installer.abandonSession(stale.getSessionId());
                    } catch (Exception ignored) {
                        // best effort
                    }
                }

                // A full install replaces the whole package; setSize lets the installer check for
                // space first.
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                );
                params.setAppPackageName(context.getPackageName());
                params.setSize(apk.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.setInstallReason(PackageManager.INSTALL_REASON_USER);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Let the OS skip the confirmation where it allows it.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                int sessionId = installer.createSession(params);
                session = installer.openSession(sessionId);

                // The stream is named base.apk and its declared length matches the file, so the
                // installer expects exactly these bytes.
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    // fsync makes sure the written bytes are on disk before commit reads them.
                    session.fsync(out);
                }

                // Written synchronously before commit, so the status
                // receiver always finds the session marker.
                prefs(context).edit()
                    .putInt(KEY_SESSION, sessionId)
                    .putLong(KEY_RELAUNCH, System.currentTimeMillis())
                    .remove(KEY_RESULT).remove(KEY_RESULT_AT)
                    .commit();
                // An explicit component, so the broadcast can only reach this app's
                // InstallStatusReceiver.
                Intent status = new Intent(context, InstallStatusReceiver.class)
                    .setAction(ACTION_STATUS);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The system fills in STATUS/SESSION_ID on the delivery copy.
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // Using the session id as request code gives each session its own PendingIntent,
                // instead of FLAG_UPDATE_CURRENT overwriting the previous one.
                PendingIntent statusIntent = PendingIntent.getBroadcast(
                    context, sessionId, status, flags
                );
                // Commit returns at once; the install outcome arrives later through statusIntent,
                // so the resolve below only means the session was handed over.
                session.commit(statusIntent.getIntentSender());
                session.close();
            } catch (Exception e) {
                // A session that failed before commit is abandoned, so it does not linger in
                // getMySessions().
                if (session != null) session.abandon();
                call.reject(String.valueOf(e.getMessage()), "install");
                return;
            }
            call.resolve();
        });
    }

    /** Delivers a status straight to a live plugin when there is one;
     * returns whether a plugin instance took it. */
    static boolean emit(String status, int code, String message) {
        // The volatile field is read once, so a concurrent destroy cannot null it between the
        // check and the use.
        UpdatePlugin plugin = live;
        if (plugin == null) return false;
        JSObject event = new JSObject();
        event.put("status", status);
        event.put("code", code);
        event.put("message", message != null ? message : "");
        // The true flag asks Capacitor to keep the event until a listener consumes it, so a page
        // that registers late still sees the status.
        plugin.notifyListeners("installStatus", event, true);
        return true;
    }

    /** Same scheme://host:port as the Capacitor server the app serves from. */
    private boolean sameServer(String url) {
        try {
            Uri target = Uri.parse(url);
            // Falls back to the app URL when no server URL is configured.
            String base = getBridge().getServerUrl();
            if (base == null) base = getBridge().getAppUrl();
            Uri server = Uri.parse(base);
            String scheme = target.getScheme();
            return ("https".equals(scheme) || "http".equals(scheme))
                && scheme.equals(server.getScheme())
                && target.getHost() != null
                && target.getHost().equalsIgnoreCase(server.getHost())
                && target.getPort() == server.getPort();
        } catch (Exception e) {
            // Any parse or bridge failure counts as a different server.
            return false;
        }
    }

    private File fetch(String url, String sha256, int versionCode) throws Exception {
        File dir = new File(getContext().getCacheDir(), "update");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UpdateError("storage", "no cache dir");
        }
        // For versionCode 42 this gives chipok-42.apk and chipok-42.apk.part in cacheDir/update.
        File apk = new File(dir, "chipok-" + versionCode + ".apk");
        File partial = new File(dir, apk.getName() + ".part");
        // Keep only the target APK; drop leftovers from earlier attempts.
        File[] stale = dir.listFiles();
        if (stale != null) {
            for (File file : stale) {
                // This also removes a stale .part file and APKs staged for other versions.
                if (!file.equals(apk)) file.delete();
            }
        }

        // Reuse an already downloaded APK whose hash matches.
        if (apk.isFile() && MessageDigest.isEqual(
            sha256.getBytes(), sha256(apk).getBytes()
        )) {
            progress(apk.length(), apk.length());
            return apk;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            // A redirect yields a 3xx status that fails the check below, so bytes only come from
            // the origin that sameServer() checked.
            conn.setInstanceFollowRedirects(false);
            // Hash the bytes exactly as sent, without transfer compression.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new UpdateError("network", "HTTP " + status);
            }
            // The length is -1 when the server sends none; -1 passes this check and the cap is
            // then enforced in the loop.
            long total = conn.getContentLengthLong();
            if (total > MAX_APK_BYTES) throw new UpdateError("bad_apk", "too big");

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0;
            long lastEmit = 0;
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // shutdownNow() interrupts the worker; stop promptly.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("interrupted");
                    }
                    received += n;
                    // Content-Length may be absent or wrong, so the cap is
                    // also enforced on the bytes actually read.
                    if (received > MAX_APK_BYTES) throw new UpdateError("bad_apk", "too big");
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    long now = SystemClock.uptimeMillis();
                    // Progress events are throttled to at most one every 100 ms of uptime.
                    if (now - lastEmit >= 100) {
                        progress(received, total);
                        lastEmit = now;
                    }
                }
                // Flush to disk before the rename.
                out.getFD().sync();
            }
            // When the length is unknown, the final event reports the received byte count as the
            // total, so the page still sees 100%.
            progress(received, total > 0 ? total : received);

            if (!MessageDigest.isEqual(sha256.getBytes(), hex(digest.digest()).getBytes())) {
                throw new UpdateError("checksum", "sha256 mismatch");
            } else if (!partial.renameTo(apk)) {
                throw new UpdateError("storage", "rename failed");
            }
            return apk;
        } finally {
            conn.disconnect();
            // After a successful rename this finds no file; after any failure it removes the
            // partial download.
            partial.delete();
        }
    }

    /** Android-side trust checks before anything reaches the OS installer. */
    private void verify(File apk, int versionCode) throws UpdateError {
        PackageManager pm = getContext().getPackageManager();
        String pkg = getContext().getPackageName();
        // API 28 and newer return signingInfo; older releases return only the signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), flags);
        try {
            if (archive == null || !pkg.equals(archive.packageName)) {
                throw new UpdateError("bad_apk", "not this app");
            }
            // The archive must carry exactly the version code the caller asked for, and it must
            // also be above the installed one. For example, with installed 41, an archive of 41
            // fails with not_newer.
            if (versionCode(archive) != versionCode) {
                throw new UpdateError("bad_apk", "version mismatch");
            }
            PackageInfo self = selfInfo(flags);
            if (self == null) throw new UpdateError("bad_apk", "no self info");
            if (versionCode(archive) <= versionCode(self)) {
                // Same or older builds are rejected here instead of at the OS prompt.
                throw new UpdateError(
                    "not_newer",
                    "version " + versionCode(archive) + " is not newer"
                );
            }
            ApplicationInfo appInfo = archive.applicationInfo;
            // Rejects APKs flagged test-only, and APKs whose minSdk is above this device's API
            // level.
            if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_TEST_ONLY) != 0) {
                throw new UpdateError("bad_apk", "test-only build");
            }
            if (appInfo != null && appInfo.minSdkVersion > Build.VERSION.SDK_INT) {
                throw new UpdateError("incompatible", "minSdk " + appInfo.minSdkVersion);
            }

            Signature signer = currentSigner(archive);
            if (signer == null) throw new UpdateError("signature", "unsigned");
            boolean matches;
            // hasSigningCertificate checks the raw X.509 bytes against the installed package's
            // signing certificates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Checks against the installed app's signing-certificate history.
                matches = pm.hasSigningCertificate(
                    pkg, signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509
                );
            } else {
                // Before API 28, only the first signature of each package is compared.
                Signature installed = currentSigner(self);
                matches = installed != null && installed.equals(signer);
            }
            if (!matches) throw new UpdateError("signature", "signed with another key");
        } catch (UpdateError e) {
            // A rejected APK is deleted, so the hash shortcut in fetch() cannot reuse it later.
            apk.delete();
            throw e;
        }
    }

    // With several signers it uses the content signers, otherwise the certificate history; in
    // either case it takes the last array entry. Before API 28 it takes the first legacy
    // signature. It returns null when nothing is present.
    private static Signature currentSigner(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            Signature[] sigs = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
            return sigs != null && sigs.length > 0 ? sigs[sigs.length - 1] : null;
        }
        if (info.signatures != null && info.signatures.length > 0) return info.signatures[0];
        return null;
    }

    // Returns null instead of throwing when the package lookup fails; info() and verify() both
    // handle that null.
    private PackageInfo selfInfo(int flags) {
        try {
            return getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), flags
            );
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // API 28 and newer read the long version code, which includes the major part; older releases
    // read the int field.
    static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    // Below API 26 no per-app install permission exists, so this is always true there.
    private boolean canInstall() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void resolveCanInstall(PluginCall call) {
        JSObject out = new JSObject();
        out.put("canInstall", canInstall());
        call.resolve(out);
    }

    // Emitted without retention, so progress events sent before a listener attaches are lost.
    private void progress(long received, long total) {
        JSObject out = new JSObject();
        out.put("received", received);
        out.put("total", total);
        notifyListeners("progress", out);
    }

    // Hashes the file in 64 KiB chunks and returns lowercase hex, matching the format of the
    // streaming hash in fetch().
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase digits, with negative bytes formatted as unsigned; 32
        // SHA-256 bytes give 64 characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    // Carries the reject code separately from the message, so download() can pass both to
    // call.reject().
    private static final class UpdateError extends Exception {
        final String code;
        UpdateError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
