package com.sydatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.Supplier;

/**
 * The device's part for the app under Robolectric: a WebView package is present, the launcher
 * starts MainActivity, and the portal page posts messages to the bridge and reads its replies.
 */
final class Device {

    private Device() {
    }

    /** Starts MainActivity as the launcher does when the user taps the icon. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowRecordingWebView.SCRIPTS.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Posts a message as the page's JavaScript does, through the androidBridge interface. */
    static void post(MainActivity activity, String json) {
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        ((MessageHandler) bridge).postMessage(json);
    }

    /** The message the page posts for a plugin call. */
    static String message(String id, String plugin, String method, String options) {
        return "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
    }

    /** Posts a plugin call with the given callback id and waits for the page to get its reply. */
    static String call(MainActivity activity, String id, String plugin, String method, String options) {
        post(activity, message(id, plugin, method, options));
        return reply(id);
    }

    /** Waits for the page to get the reply to the call with this callback id. */
    static String reply(String id) {
        return await("\"callbackId\":\"" + id + "\"");
    }

    /** The JSON object of a window.Capacitor.fromNative(…) script. */
    static JSObject json(String script) throws Exception {
        return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Runs the main looper until a script sent to the page contains the text; null after 10 s. */
    static String await(String text) {
        return until(() -> ShadowRecordingWebView.SCRIPTS.stream()
            .filter(script -> script.contains(text)).findFirst().orElse(null));
    }

    /** Runs the main looper until the value is there; null after 10 s. */
    static <T> T until(Supplier<T> value) {
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            settleBriefly();
            T found = value.get();
            if (found != null) return found;
        } while (System.nanoTime() < end);
        return null;
    }

    /** Runs the main looper until no new script reaches the page for a while. */
    static void settle() {
        int seen = -1;
        for (int quiet = 0; quiet < 10; ) {
            settleBriefly();
            int now = ShadowRecordingWebView.SCRIPTS.size();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
        }
    }

    /** Runs the main looper once and gives the bridge's threads a moment. */
    static void settleBriefly() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
