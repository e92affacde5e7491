/*
 * Intercepts every WebView request and navigation for the Capacitor bridge. shouldInterceptRequest
 * first asks NavPolicy whether a request is on the app origin: outside it, refused main-frame
 * requests get a 403 and the rest go to the bridge. Inside it, a locked-out shell gets a 503 page
 * and device-file paths get a 403. ServeGuard then either refuses the read with a 404 or supplies
 * verified bytes that replace the served body, and the CSP header is added last. Navigations and
 * page starts go through NavPolicy and the shared FirstDocument tracker, which can force a reload
 * or show the locked page.
 */
package com.vallavo.clinic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.FileUriExposedException;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * WebView client that keeps navigation and requests to the app origin, checks
 * app-origin reads against the serve guard, and attaches a
 * Content-Security-Policy to everything it serves.
 */
public class CspWebViewClient extends BridgeWebViewClient {

    /**
     * Header name shared by withCsp, refused and lockedOutPage, so all three set the same key.
     */
    static final String HEADER =
            "Content-Security-Policy";

    /**
     * The policy withCsp and refused attach; BgWebViewClient serves the drain page under the same
     * one.
     */
    static final String POLICY =
            "default-src 'self'; "
          + "img-src 'self' data: blob: https://app.clinicly.example https://clinicly.example; "
          + "media-src 'self' blob: https://app.clinicly.example https://clinicly.example; "
          + "font-src 'self' data:; "
          + "style-src 'self' 'unsafe-inline'; "
          + "script-src 'self' 'unsafe-inline' https://challenges.cloudflare.com; "
          + "frame-src https://challenges.cloudflare.com; "
          + "connect-src 'self' https://app.clinicly.example https://clinicly.example https://project-ref.supabase.example wss://project-ref.supabase.example; "
          + "form-action 'self'; frame-ancestors 'none'; object-src 'none'; base-uri 'self'";

    /** The body shown when the shell cannot start safely. Arabic first. */
    static final String LOCKED_HTML =
            "<!doctype html><meta charset=utf-8>"
          + "<meta name=viewport content='width=device-width'>"
          + "<body style='font-family:sans-serif;padding:24px;line-height:1.6'>"
          + "<p dir=rtl>تعذّر تشغيل التطبيق بأمان على هذا الجهاز. يُرجى تحديث التطبيق.</p>"
          + "<p>The app could not start safely on this device. Please update the app.</p>"
          + "</body>";

    /**
     * Used for the parent's serving, intent launching, the context, the activity and the app URL.
     */
    private final Bridge bridge;
    /**
     * Host that NavPolicy compares against each request and navigation. It is lower-cased with
     * Locale.ROOT so matching does not depend on the device locale, and it is "localhost" when the
     * bridge reports none.
     */
    private final String host;
    /**
     * Read once from the bridge config and passed to checkRead with each path.
     */
    private final boolean html5mode;
    /** Null once clearGuard() has been called. */
    private volatile ServeGuard guard;
    /**
     * When true, every app-origin request gets the locked page, and onPageStarted never reports a
     * page as the app's own to FirstDocument.
     */
    private final boolean lockedOut;

    /**
     * Fed by shouldInterceptRequest when an app-origin main-frame response is served and by
     * onPageStarted, which acts on the RELOAD or REFUSE it returns.
     */
    private final NavPolicy.FirstDocument firstDoc = new NavPolicy.FirstDocument();

    /**
     * The guard may be null, in which case app-origin reads are served unchecked, as after
     * clearGuard.
     */
    public CspWebViewClient(Bridge bridge, ServeGuard guard, boolean lockedOut) {
        super(bridge);
        this.bridge = bridge;
        this.guard = guard;
        this.lockedOut = lockedOut;
        this.html5mode = bridge.getConfig().isHTML5Mode();
        this.host = bridge.getHost() == null
                ? "localhost" : bridge.getHost().toLowerCase(Locale.ROOT);
    }

    /** Stops consulting the serve guard for later requests. */
    void clearGuard() {
        this.guard = null;
    }

    /**
     * Order matters: the origin test comes first so lockout and guard apply only to the app
     * origin, and the device-file refusal comes before the guard so those paths never reach it.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String scheme = url == null ? null : url.getScheme();
        String uriHost = url == null ? null : url.getHost();

        boolean appOrigin = NavPolicy.isAppOrigin(scheme, uriHost, host);
        boolean mainFrame = request.isForMainFrame();

        if (!appOrigin) {
            // Main-frame requests that NavPolicy refuses get a bare 403.
            if (NavPolicy.refuseMainFrameRequest(scheme, uriHost, mainFrame, host)) {
                return refused(403, "Forbidden");
            }
            // Everything else beyond the app origin is left to the bridge.
            return super.shouldInterceptRequest(view, request);
        }

        if (lockedOut) {
            return lockedOutPage();
        }

        String path = url.getPath();
        // A URL with no path is treated as the root.
        if (path == null) path = "/";

        // The bridge serves device files under these paths; never expose them.
        if (path.startsWith("/_capacitor_file_") || path.startsWith("/_capacitor_content_")) {
            return refused(403, "Forbidden");
        }

        // Reads the volatile field once, so a concurrent clearGuard cannot null it between the
        // check and its use.
        ServeGuard g = guard;
        ServeGuard.Result check = null;
        if (g != null) {
            Map<String, String> reqHeaders = request.getRequestHeaders();
            // Both spellings are checked because containsKey matches case exactly; a ranged read
            // is passed on to checkRead.
            boolean ranged = reqHeaders != null
                    && (reqHeaders.containsKey("Range") || reqHeaders.containsKey("range"));
            check = g.checkRead(path, html5mode, ranged);
            if (check.outcome == ServeGuard.Outcome.REFUSE) {
                // BootSlot hears of a refusal only when the guard reports tampering; in either
                // case the page sees a plain 404.
                if (g.tampered()) BootSlot.onTamperObserved();
                return refused(404, "Not Found");
            }
            // Ranged reads are left to the bridge's own response body.
            if (ranged) check = null;
        }

        // The bridge still builds the response; the guard only refuses it or supplies replacement
        // bytes.
        WebResourceResponse response = super.shouldInterceptRequest(view, request);
        // The body is swapped only for a 200 response with verified bytes from a non-ranged check.
        // A null response means the bridge had nothing to serve, and it is returned as is, without
        // a CSP.
        if (response != null && check != null
                && check.verifiedBytes != null && response.getStatusCode() == 200) {
            serveVerified(response, check.verifiedBytes);
        }
        if (response != null) {
            withCsp(response);
            // FirstDocument is told only after a main-frame document was actually served.
            if (mainFrame) firstDoc.onDocumentServed();
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return override(request.getUrl(), request.isForMainFrame());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This String overload carries no frame flag, so the load is treated as main-frame; a null
        // URL reaches override as null and is blocked.
        return override(url == null ? null : Uri.parse(url), true);
    }

    /**
     * Returns true to stop the WebView loading the URI itself. A null URI is blocked. Allowed
     * app-origin main-frame loads return whatever bridge.launchIntent decides, other allowed loads
     * proceed, and everything else goes to an external VIEW intent and is blocked here.
     */
    private boolean override(Uri uri, boolean mainFrame) {
        if (uri == null) return true;
        NavPolicy.Nav n = NavPolicy.forNavigation(
                uri.getScheme(), uri.getHost(), mainFrame, host);
        if (n == NavPolicy.Nav.ALLOW) {
            // App-origin main-frame loads may still be handed off by the bridge.
            if (mainFrame
                    && NavPolicy.isAppOrigin(uri.getScheme(), uri.getHost(), host)) {
                return bridge.launchIntent(uri);
            }
            return false;
        }
        // Anything NavPolicy does not allow goes to whichever app handles it.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets the start succeed even when the bridge context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            bridge.getContext().startActivity(i);
        } catch (ActivityNotFoundException | SecurityException
                 | FileUriExposedException ignored) {
        }
        // The URI stays blocked in the WebView even when no app could take it.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Uri u = url == null ? null : Uri.parse(url);
        boolean appOrigin = u != null && NavPolicy.isAppOrigin(
                u.getScheme(), u.getHost(), host);
        // A page counts as the app's own only when it is on the app origin and the shell is not
        // locked out.
        switch (firstDoc.onPageStarted(appOrigin && !lockedOut)) {
            case RELOAD:
                view.stopLoading();
                // RELOAD stops this load, drops the HTTP cache and posts a fresh load of the app
                // URL, so the new load runs after this callback returns.
                view.clearCache(true);
                view.post(() -> view.loadUrl(bridge.getAppUrl()));
                break;
            case REFUSE:
                view.stopLoading();
                // REFUSE replaces the page with the locked notice, using a null base URL so the
                // notice is not on the app origin.
                view.loadDataWithBaseURL(null, LOCKED_HTML, "text/html", "utf-8", null);
                break;
            default:
                // Any other outcome keeps the bridge's own page-start handling.
                super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * When the renderer dies, detach and destroy the WebView and recreate the
     * Activity on the UI thread.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Recorded before any teardown, so it is noted even when the Activity is gone or
        // finishing.
        BootSlot.onRendererGone();
        try {
            Activity a = bridge.getActivity();
            if (a != null && !a.isFinishing()) {
                a.runOnUiThread(() -> {
                    try {
                        // The view is detached before destroy, and each step swallows runtime
                        // errors so that recreate still runs.
                        ViewParent p = view.getParent();
                        if (p instanceof ViewGroup) {
                            ((ViewGroup) p).removeView(view);
                        }
                    } catch (RuntimeException ignored) {
                    }
                    try {
                        view.destroy();
                    } catch (RuntimeException ignored) {
                    }
                    a.recreate();
                });
            }
        } catch (RuntimeException ignored) {
        }
        // Report the crash as handled so the app process is not killed.
        return true;
    }

    /**
     * Replaces the response body with the verified bytes. HTML is read back
     * first (up to the verified length plus 64 KiB); if it differs from the
     * verified copy the served bytes are kept, and if reading fails the
     * verified copy is used.
     */
    static void serveVerified(WebResourceResponse r, byte[] verifiedBytes) {
        // A null MIME type counts as non-HTML.
        String mime = r.getMimeType() == null ? "" : r.getMimeType().toLowerCase(Locale.ROOT);
        InputStream in = r.getData();
        // Non-HTML bodies, and responses with no stream, get the verified bytes without the served
        // body being read; an open stream is closed first.
        if (!mime.startsWith("text/html") || in == null) {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            r.setData(new ByteArrayInputStream(verifiedBytes));
            return;
        }
        try {
            // Example: 10,000 verified bytes allow up to 75,536 served bytes; past that, readFully
            // throws and the verified copy is used.
            byte[] served = readFully(in, verifiedBytes.length + 65536);
            r.setData(new ByteArrayInputStream(
                    Arrays.equals(served, verifiedBytes) ? verifiedBytes : served));
        } catch (IOException tooBig) {
            r.setData(new ByteArrayInputStream(verifiedBytes));
        }
    }

    /** Reads the whole stream, failing past cap bytes, and closes it. */
    private static byte[] readFully(InputStream in, int cap) throws IOException {
        // try-with-resources closes the stream both on success and on the over-cap throw.
        try (InputStream source = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = source.read(buf)) > 0; ) {
                // The check runs before writing, so a stream of exactly cap bytes passes and one
                // of cap+1 bytes fails.
                if (o.size() + n > cap) throw new IOException("over cap");
                o.write(buf, 0, n);
            }
            return o.toByteArray();
        }
    }

    /** Adds the shell's Content-Security-Policy, and no-store for HTML. */
    static void withCsp(WebResourceResponse r) {
        // Puts go into a copy of the headers, so the bridge's own map is left unchanged; the copy
        // starts empty when there are no headers.
        Map<String, String> h = r.getResponseHeaders() == null
                ? new HashMap<String, String>()
                : new HashMap<String, String>(r.getResponseHeaders());
        // Overwrites any CSP the bridge set. The policy admits same-origin content plus listed
        // remote hosts for images, media, scripts, frames and connections, and forbids framing,
        // plugins and foreign base URLs.
        h.put(HEADER, POLICY);
        String mime = r.getMimeType();
        // Only HTML gets no-store, so a document is not reused from cache and each load comes back
        // through this client.
        if (mime != null && mime.toLowerCase(Locale.ROOT)
                .startsWith("text/html")) {
            h.put("Cache-Control", "no-store");
        }
        // Set back because the copy, not the original map, holds the new headers.
        r.setResponseHeaders(h);
    }

    /**
     * Empty text/plain body with the same CSP as served content and no-store, so the refusal is
     * not cached.
     */
    private static WebResourceResponse refused(int status, String reason) {
        Map<String, String> h = new HashMap<>();
        h.put(HEADER, POLICY);
        h.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8",
                status, reason, h, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The 503 page gets a stricter policy than normal responses: nothing loads except inline
     * styles, which its body styling uses.
     */
    private static WebResourceResponse lockedOutPage() {
        Map<String, String> h = new HashMap<>();
        h.put(HEADER,
                "default-src 'none'; style-src 'unsafe-inline'; frame-ancestors 'none'");
        h.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/html", "utf-8",
                503, "Service Unavailable", h,
                new ByteArrayInputStream(
                        LOCKED_HTML.getBytes(StandardCharsets.UTF_8)));
    }
}
