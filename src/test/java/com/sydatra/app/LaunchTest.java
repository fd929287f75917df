/*
 * Launches the app once and checks the whole start: the loaded portal URL, the two registered
 * plugins, the window setup, and a first round trip from the page to a plugin and back.
 */
package com.sydatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher starts MainActivity, which builds the bridge and loads the portal. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsTheServerWithBothPluginsAndAnswersThePage() throws Exception {
        MainActivity activity = Device.launch().get();
        WebView webView = activity.getBridge().getWebView();

        assertEquals("http://localhost:8765/portal/app", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("ChipokTheme"));
        assertNotNull(activity.getBridge().getPlugin("ChipokUpdate"));
        // The WebView's background must equal the splash background colour resource.
        assertEquals(ContextCompat.getColor(activity, R.color.splash_background),
            shadowOf(webView).getBackgroundColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());

        // Posts an info call with callback id "1" and waits for the script that answers that id.
        String reply = Device.call(activity, "1", "ChipokUpdate", "info", "{}");
        assertNotNull(reply);
        // The reply script wraps the plugin's result in a "data" object; versionCode 24 is the
        // version this build reports.
        JSObject data = Device.json(reply).getJSObject("data");
        assertEquals(24, data.getInt("versionCode"));
    }
}
