package com.sydatra.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page's side of the WebView: keeps every script that the app sends to the page (replies,
 * events, CSS variables), where ShadowWebView keeps only the last one.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
