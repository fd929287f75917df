/*
 * Exercises the page-facing parts of MainActivity one by one, each test on a freshly launched
 * activity: window insets turned into CSS variables, HTTP errors that switch to the offline page,
 * back handling, file downloads, file names and the theme plugin. Inputs are fed through the
 * WebView shadow's stored client and listeners, or through window insets dispatched on the decor
 * view. Results are read from the scripts ShadowRecordingWebView recorded, the last loaded URL,
 * toasts and the DownloadManager shadow.
 */
package com.sydatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 2 to 6: insets, HTTP errors, the offline page, downloads and the theme. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    /**
     * The URL the activity loads after a portal HTTP error, and the one whose commit marks the
     * offline page.
     */
    private static final String ERROR_URL = "https://localhost/offline.html";
    private MainActivity activity;
    private WebView webView;

    /**
     * A fresh launch per test also clears the recorded scripts, so index and search checks only
     * see this test's scripts.
     */
    @Before
    public void launch() {
        activity = Device.launch().get();
        webView = activity.getBridge().getWebView();
    }

    // Job 2 -------------------------------------------------------------------------------------

    @Test
    @Config(qualifiers = "420dpi")
    public void insetsReachThePageInDpAndTheKeyboardPadsTheDecorView() {
        View decor = activity.getWindow().getDecorView();
        insets(decor, false);
        // Dispatching insets sends the CSS variables as one script, so the last recorded script is
        // the one to check.
        String js = ShadowRecordingWebView.SCRIPTS.get(ShadowRecordingWebView.SCRIPTS.size() - 1);
        // 84 px and 85 px at density 2.625 both give 32 dp; 63 px gives 24.
        assertTrue(js, js.contains("'--safe-area-inset-top','32px'"));
        assertTrue(js, js.contains("'--safe-area-inset-right','32px'"));
        assertTrue(js, js.contains("'--safe-area-inset-bottom','24px'"));
        assertTrue(js, js.contains("'--safe-area-inset-left','0px'"));
        // Without a keyboard the decor view gets no bottom padding; the bottom system bar goes to
        // the page instead.
        assertEquals(0, decor.getPaddingBottom());

        // With the keyboard visible, the page's bottom inset drops to 0 and the decor view is
        // padded by the keyboard's full 800 px.
        insets(decor, true);
        js = ShadowRecordingWebView.SCRIPTS.get(ShadowRecordingWebView.SCRIPTS.size() - 1);
        assertTrue(js, js.contains("'--safe-area-inset-bottom','0px'"));
        assertEquals(800, decor.getPaddingBottom());
    }

    private static void insets(View decor, boolean keyboard) {
        // System bars measure 0 px on the left, 84 on top, 85 on the right and 63 at the bottom;
        // the keyboard's height is 800 px only when it is shown.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(Type.systemBars(), Insets.of(0, 84, 85, 63))
            .setInsets(Type.ime(), Insets.of(0, 0, 0, keyboard ? 800 : 0))
            .setVisible(Type.ime(), keyboard)
            .build();
        ViewCompat.dispatchApplyWindowInsets(decor, insets);
    }

    // Jobs 3 and 4 ------------------------------------------------------------------------------

    @Test
    public void httpErrorsOutsideThePortalAppAreLeftToThePage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A 404 for a main-frame page outside the portal app leaves the loaded URL unchanged.
        client.onReceivedHttpError(webView, request("http://localhost:8765/login", true), notFound());
        assertEquals("http://localhost:8765/portal/app", shadowOf(webView).getLastLoadedUrl());

        // The same error under the portal app path replaces the page with the offline page.
        client.onReceivedHttpError(webView, request("http://localhost:8765/portal/app/x", true), notFound());
        assertEquals(ERROR_URL, shadowOf(webView).getLastLoadedUrl());
        // The offline page ships in the app's assets and is served by the bridge.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(ERROR_URL, true));
        assertNotNull(page);
        assertEquals("text/html", page.getMimeType());
    }

    @Test
    public void backOnTheOfflinePageSendsTheTaskToTheBackgroundAndElsewhereIsNormal() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Committing the offline page clears history; back then moves the task to the background
        // and does not finish the activity.
        client.onPageCommitVisible(webView, ERROR_URL);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        // On any other page, back finishes the activity as usual.
        client.onPageCommitVisible(webView, "http://localhost:8765/portal/app/home");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 5 -------------------------------------------------------------------------------------

    @Test
    public void downloadIsHandedToDownloadManagerWithNameHeadersAndType() {
        String url = "http://localhost:8765/portal/files/42";
        // The cookie stored for the URL is expected among the request's headers.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        // The filename* value is percent-decoded to "Report Q1.PDF", and the type the server sent,
        // application/octet-stream, is not the type the request keeps.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Portal/1.0",
            "attachment; filename*=UTF-8''Report%20Q1.PDF", "application/octet-stream", 10);

        ShadowDownloadManager manager = shadowOf(
            (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request enqueued = manager.getRequest(0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        assertEquals("Report Q1.PDF", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        // The file goes to an AppDownloads folder under the public Download directory, under the
        // decoded name.
        assertTrue(request.getDestination().getPath().endsWith("/Download/AppDownloads/Report Q1.PDF"));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "Portal/1.0")));
        assertEquals(activity.getString(R.string.download_started, "Report Q1.PDF"),
            ShadowToast.getTextOfLatestToast());
        // After the download is queued, the page is told through window.__dlStarted.
        assertNotNull(Device.await("window.__dlStarted && window.__dlStarted()"));
    }

    @Test
    public void downloadThatDownloadManagerRefusesShowsTheFailureToast() {
        // DownloadManager.Request accepts only HTTP and HTTPS URIs, so an ftp URL fails while the
        // request is built.
        shadowOf(webView).getDownloadListener().onDownloadStart("ftp://localhost/a.zip", null,
            null, "application/zip", 10);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // Runs the looper once before the check, so a script that had been queued would already be
        // recorded.
        Device.settleBriefly();
        assertTrue(ShadowRecordingWebView.SCRIPTS.stream().noneMatch(js -> js.contains("__dlStarted")));
    }

    @Test
    public void fileNameRulesOfContentDisposition() {
        String url = "https://localhost/files/report.pdf";
        // filename* (RFC 5987) comes first; '+' stays literal.
        assertEquals("a+b c.txt", MainActivity.fileName(url,
            "attachment; filename=\"plain.txt\"; filename*=UTF-8''a+b%20c.txt", null));
        // An unknown charset falls through to the quoted form, whose escapes are removed; the
        // quote then becomes '_'.
        assertEquals("my _x_.txt", MainActivity.fileName(url,
            "attachment; filename*=bogus''x.txt; filename=\"my \\\"x\\\".txt\"", null));
        // An unquoted filename is taken as it stands.
        assertEquals("plain.txt", MainActivity.fileName(url, "attachment; filename=plain.txt", null));
        // Separators, reserved and control characters become '_'.
        assertEquals("a_b_c_d.txt", MainActivity.fileName(url, "attachment; filename=\"a/b:c\\\\d.txt\"", null));
        // Nothing usable, or dots only: the name comes from the URL.
        assertEquals("report.pdf", MainActivity.fileName(url, "inline", "application/pdf"));
        // A name made only of dots is dropped, and the last path segment of the URL is used.
        assertEquals("report.pdf", MainActivity.fileName(url, "attachment; filename=\"..\"", "application/pdf"));
    }

    // Job 6 -------------------------------------------------------------------------------------

    @Test
    public void themeSetsNightModeAndBackgrounds() throws Exception {
        // Each set call is followed by its reply before the checks: dark means night mode and the
        // dark background on both the decor view and the WebView, light means day mode with a
        // white background, and system means automatic night mode, still with white.
        UiModeManager uiMode = activity.getSystemService(UiModeManager.class);
        String reply = Device.call(activity, "t1", "ChipokTheme", "set", "{\"theme\":\"dark\"}");
        assertTrue(reply, Device.json(reply).getBool("success"));
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(uiMode).getApplicationNightMode());
        assertEquals(0xFF0F1115, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xFF0F1115, shadowOf(webView).getBackgroundColor());

        Device.call(activity, "t2", "ChipokTheme", "set", "{\"theme\":\"light\"}");
        assertEquals(UiModeManager.MODE_NIGHT_NO, shadowOf(uiMode).getApplicationNightMode());
        assertEquals(0xFFFFFFFF, shadowOf(webView).getBackgroundColor());

        Device.call(activity, "t3", "ChipokTheme", "set", "{\"theme\":\"system\"}");
        assertEquals(UiModeManager.MODE_NIGHT_AUTO, shadowOf(uiMode).getApplicationNightMode());
        assertEquals(0xFFFFFFFF, shadowOf(webView).getBackgroundColor());
    }

    /**
     * A 404 with an empty body; only its status matters to the client.
     */
    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/html", "utf-8", 404, "Not Found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * A minimal GET request with no headers; mainFrame decides whether the client treats an error
     * as a page load.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
