package com.sydatra.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Capacitor activity that adds edge-to-edge insets for the page, DownloadManager downloads and a
 * back handler for the offline page. It also tracks itself as the foreground activity.
 */
public class MainActivity extends BridgeActivity {

    // filename*=<charset>'<language>'<pct-encoded> (RFC 5987).
    private static final Pattern NAME_EXT = Pattern.compile(
        "(?:^|;)\\s*filename\\*\\s*=\\s*\"?([^'\";\\s]+)'[^']*'([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Quoted value; backslash escapes are allowed inside and removed later.
     */
    private static final Pattern NAME_QUOTED = Pattern.compile(
        "(?:^|;)\\s*filename\\s*=\\s*\"((?:\\\\.|[^\"\\\\])*)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Bare token up to ';', a quote or whitespace.
     */
    private static final Pattern NAME_PLAIN = Pattern.compile(
        "(?:^|;)\\s*filename\\s*=\\s*([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Holds the download waiting on the permission dialog. Only the latest one is kept.
     */
    private Runnable pendingDownload;
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), granted -> {
            // Cleared before running, so a retry that still lacks permission can queue itself
            // again.
            Runnable task = pendingDownload;
            pendingDownload = null;
            if (!granted) toast(getString(R.string.download_no_storage));
            else if (task != null) task.run();
        });
    /**
     * Starts disabled. While the error page is shown, back moves the task to the background
     * instead of navigating.
     */
    private final OnBackPressedCallback offlineBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            moveTaskToBack(true);
        }
    };

    // Weak reference to the resumed activity, used to start the install
    // confirmation while the app is in the foreground; cleared in onPause.
    private static WeakReference<MainActivity> resumed = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(ThemePlugin.class);
        registerPlugin(UpdatePlugin.class);
        super.onCreate(savedInstanceState);
        // Nothing below can be set up without a bridge.
        if (bridge == null) return;
        edgeToEdge();
        // The WebView background matches the splash screen.
        bridge.getWebView().setBackgroundColor(ContextCompat.getColor(this, R.color.splash_background));
        // HTTP errors of main-frame pages outside /portal/app are left to the
        // page as served; only the rest goes to the bridge's handling.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse response) {
                String path = request.getUrl().getPath();
                // getPath() can be null; such main-frame errors are also left to the page.
                if (request.isForMainFrame() && (path == null || !path.startsWith("/portal/app"))) return;
                super.onReceivedHttpError(view, request, response);
            }
        });
        // Downloads files through DownloadManager. WebView does not know
        // how to do this by itself: without this handler the link does nothing at all.
        bridge.getWebView().setDownloadListener(
            (url, userAgent, contentDisposition, mimeType, contentLength) ->
                download(url, userAgent, contentDisposition, mimeType));
        // The error URL is read once; each committed page is compared with it.
        String errorUrl = bridge.getErrorUrl();
        getOnBackPressedDispatcher().addCallback(this, offlineBack);
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                // The CSS variables live on the current document and are lost on navigation.
                // Requesting insets again resends them to the new page.
                webView.requestApplyInsets();
                boolean offline = url != null && url.equals(errorUrl);
                offlineBack.setEnabled(offline);
                // With history cleared, the offline page has nothing to go back to.
                if (offline) webView.clearHistory();
            }
        });
    }

    /**
     * Null once paused, finishing or collected.
     */
    static Activity foreground() {
        MainActivity activity = resumed.get();
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = new WeakReference<>(this);
        UpdatedReceiver.clear(this);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so foreground() stops returning this activity from that
        // point on.
        resumed = new WeakReference<>(null);
        super.onPause();
    }

    // Edge-to-edge: the window draws behind transparent system bars and the
    // insets are passed to the page as --safe-area-inset-* CSS variables in dp.
    // While the keyboard is shown, the decor view is padded by its height and
    // the bottom inset is reported as 0.
    private void edgeToEdge() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The bar colour setters are deprecated from API 35.
        if (Build.VERSION.SDK_INT < 35) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // Without this the system may draw a contrast scrim behind the navigation bar.
        if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);
        // Let the content extend into the display cutout area.
        if (Build.VERSION.SDK_INT >= 28) window.getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Pixels are converted to dp by truncating division. For example, 84 px at density 2.625
        // gives 32 and 85 px also gives 32.
        float density = getResources().getDisplayMetrics().density;
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (view, wic) -> {
            Insets bars = wic.getInsets(Type.systemBars() | Type.displayCutout());
            boolean imeVisible = wic.isVisible(Type.ime());
            int imeBottom = wic.getInsets(Type.ime()).bottom;
            // Padding by the keyboard height shrinks the WebView above the keyboard. The bottom
            // inset is then sent as 0 so the page does not add it a second time.
            view.setPadding(0, 0, 0, imeVisible ? imeBottom : 0);
            String js = String.format(Locale.US,
                "try{var s=document.documentElement.style;"
                    + "s.setProperty('--safe-area-inset-top','%dpx');"
                    + "s.setProperty('--safe-area-inset-right','%dpx');"
                    + "s.setProperty('--safe-area-inset-bottom','%dpx');"
                    + "s.setProperty('--safe-area-inset-left','%dpx');}catch(e){}",
                (int) (bars.top / density), (int) (bars.right / density),
                (int) ((imeVisible ? 0 : bars.bottom) / density), (int) (bars.left / density));
            // Insets can arrive before the bridge or its WebView exists.
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView != null) webView.evaluateJavascript(js, null);
            // The insets are returned unconsumed, so child views still receive them.
            return wic;
        });
    }

    // Hands the download to DownloadManager with the WebView's cookies and
    // User-Agent. Below API 29 the storage permission is requested first and
    // the download is retried once it is granted.
    private void download(String url, String userAgent, String contentDisposition, String mimeType) {
        if (Build.VERSION.SDK_INT < 29
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The lambda captures the same arguments for the retry after the grant.
            pendingDownload = () -> download(url, userAgent, contentDisposition, mimeType);
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        String fileName = fileName(url, contentDisposition, mimeType);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String cookies = CookieManager.getInstance().getCookie(url);
            // DownloadManager fetches outside the WebView, so the session cookies are copied
            // explicitly.
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            // A missing or generic MIME type is replaced by the one known for
            // the file extension, if any.
            String resolvedMime = mimeType;
            if (resolvedMime == null || resolvedMime.isEmpty()
                || "application/octet-stream".equalsIgnoreCase(resolvedMime)) {
                // The extension is lowercased before lookup, so "Report.PDF" looks up "pdf". A
                // name without a dot gets no MIME type this way.
                int dot = fileName.lastIndexOf('.');
                String byExt = dot >= 0
                    ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileName.substring(dot + 1).toLowerCase(Locale.ROOT))
                    : null;
                if (byExt != null) resolvedMime = byExt;
            }
            if (resolvedMime != null && !resolvedMime.isEmpty()) request.setMimeType(resolvedMime);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file lands in Downloads/AppDownloads/<fileName>. fileName() has already replaced
            // '/' and '\', so the name cannot leave that folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AppDownloads/" + fileName);
            request.allowScanningByMediaScanner();
            DownloadManager manager = (DownloadManager) getSystemService(android.content.Context.DOWNLOAD_SERVICE);
            // The Request constructor rejects non-HTTP(S) URIs. That and any other failure here
            // end in the failure toast.
            manager.enqueue(request);
            toast(getString(R.string.download_started, fileName));
            // Let the page know that the download has started.
            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(
                "window.__dlStarted && window.__dlStarted()", null));
        } catch (Exception e) {
            toast(getString(R.string.download_failed));
        }
    }

    // Picks the file name from Content-Disposition: the RFC 5987 filename*
    // parameter first, then a quoted, then a plain filename. Unsafe characters
    // become '_'; URLUtil.guessFileName is used when nothing usable remains.
    static String fileName(String url, String contentDisposition, String mimeType) {
        String name = null;
        if (contentDisposition != null) {
            // '+' is kept literal, since URLDecoder would turn it into a space.
            Matcher ext = NAME_EXT.matcher(contentDisposition);
            if (ext.find()) {
                try {
                    // group(1) is the charset. For example, "UTF-8''my%20file.zip" decodes to "my
                    // file.zip". An unknown charset throws and falls through to the other forms.
                    name = URLDecoder.decode(ext.group(2).replace("+", "%2B"), ext.group(1));
                } catch (Exception ignored) {
                    name = null; // Corrupted encoding - fall back to the flat name.
                }
            }
            if (isBlank(name)) {
                Matcher quoted = NAME_QUOTED.matcher(contentDisposition);
                // Escapes are removed, so \" becomes ".
                if (quoted.find()) name = quoted.group(1).replaceAll("\\\\(.)", "$1");
            }
            if (isBlank(name)) {
                Matcher plain = NAME_PLAIN.matcher(contentDisposition);
                if (plain.find()) name = plain.group(1);
            }
        }
        // Separators, reserved characters, '#', '%' and control characters become '_'. For
        // example, "a/b:c.txt" becomes "a_b_c.txt". Trimming happens after the replacement.
        name = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|#%\\p{Cntrl}]", "_").trim();
        // Empty names and names made only of dots fall back to the URL.
        if (name.isEmpty() || name.matches("\\.+"))
            name = URLUtil.guessFileName(url, null, mimeType);
        return name;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
