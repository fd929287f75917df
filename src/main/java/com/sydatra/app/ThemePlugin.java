package com.sydatra.app;

import android.app.UiModeManager;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Mirrors the user's in-app theme choice into Android's app night mode and
 * the window/WebView background colour.
 */
@CapacitorPlugin(name = "ChipokTheme")
public class ThemePlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A missing "theme" becomes "", which follows the system on API 31+ and leaves the
        // background colours untouched.
        String theme = call.getString("theme", "");
        // setApplicationNightMode exists only from API 31; older devices get just the background
        // colour below.
        if (Build.VERSION.SDK_INT >= 31) {
            // Any value other than "dark" or "light" follows the system.
            int mode = "dark".equals(theme)
                ? UiModeManager.MODE_NIGHT_YES
                : "light".equals(theme)
                    ? UiModeManager.MODE_NIGHT_NO
                    : UiModeManager.MODE_NIGHT_AUTO;
            UiModeManager uiModeManager = getContext().getSystemService(UiModeManager.class);
            if (uiModeManager != null) uiModeManager.setApplicationNightMode(mode);
        }

        // Surfaces with no opaque element of their own otherwise show the
        // window background, so paint it in the chosen theme's colour.
        if ("dark".equals(theme) || "light".equals(theme)) {
            final int argb = "dark".equals(theme) ? 0xFF0F1115 : 0xFFFFFFFF;
            // Views may only be touched on the UI thread, so the colour change is posted there.
            getActivity().runOnUiThread(() -> {
                getActivity().getWindow().getDecorView().setBackgroundColor(argb);
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().setBackgroundColor(argb);
                }
            });
        }
        // Resolves at once, before the posted colour change has necessarily run.
        call.resolve();
    }
}
