package com.vallavo.clinic;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * WebViewClient for the background drain. It serves only app assets from `https://localhost`,
 * allows `/bgsync` as the only main-frame document, and refuses every navigation.
 */
final class BgWebViewClient extends WebViewClient {

    private static final String TAG = "ClinicBgSync";

    static final String ORIGIN = "https://localhost";
    static final String HOST = "localhost";
    static final String DRAIN_PATH = "/bgsync";

    interface Listener {
        /** The renderer died. */
        void onRendererGone();

        /** A guarded read found the bundle tampered. */
        void onTamper();
    }

    private final AssetManager assets;
    private final Listener listener;
    /** Verifies served bytes; when null, assets are streamed straight from the APK. */
    private final ServeGuard guard;
    /** Request count per host. */
    final Map<String, Integer> hosts = new HashMap<>();
    /**
     * Counts calls to both shouldOverrideUrlLoading overloads; BgSyncJob logs it when a run ends.
     */
    volatile int refusedNavigations;

    BgWebViewClient(AssetManager assets, ServeGuard guard, Listener listener) {
        this.assets = assets;
        this.guard = guard;
        this.listener = listener;
    }

    /** Resolves a request path to an asset path under public/, or null when the path is refused
     *  (backslash, NUL, doubled slash, dot-segments, or the /_capacitor_ prefix). */
    static String assetFor(String path) {
        // A null or empty path is treated as the root and maps to public/index.html.
        if (path == null || path.isEmpty()) path = "/";
        if (!path.startsWith("/")) return null;
        if (path.startsWith("/_capacitor_")) return null;
        if (path.indexOf('\\') >= 0 || path.indexOf(0) >= 0 || path.contains("//")) return null;
        // A dot-segment anywhere refuses the path, so /a/../b and /a/./b both return null.
        for (String seg : path.split("/")) {
            if (seg.equals("..") || seg.equals(".")) return null;
        }
        String rel = path.substring(1); // drop the leading "/"
        if (rel.isEmpty()) return "public/index.html";
        // A directory maps to its index.html, an extension-less name to its .html file.
        if (rel.endsWith("/")) return "public/" + rel + "index.html";
        // /bgsync gives public/bgsync.html and /js/main.js gives public/js/main.js. Only the last
        // segment is checked for a dot, so /v1.2/page gives public/v1.2/page.html.
        int dot = rel.lastIndexOf('/');
        boolean hasExt = rel.substring(dot + 1).indexOf('.') >= 0;
        if (!hasExt) return "public/" + rel + ".html";
        return "public/" + rel;
    }

    /** MIME type by file extension. */
    static String mimeFor(String asset) {
        // Lower-cased first, so .PNG and .png match alike; unknown extensions fall back to
        // application/octet-stream.
        String a = asset.toLowerCase(Locale.ROOT);
        if (a.endsWith(".html")) return "text/html";
        if (a.endsWith(".js") || a.endsWith(".mjs")) return "application/javascript";
        if (a.endsWith(".css")) return "text/css";
        if (a.endsWith(".json") || a.endsWith(".map")) return "application/json";
        if (a.endsWith(".woff2")) return "font/woff2";
        if (a.endsWith(".woff")) return "font/woff";
        if (a.endsWith(".ttf")) return "font/ttf";
        if (a.endsWith(".svg")) return "image/svg+xml";
        if (a.endsWith(".png")) return "image/png";
        if (a.endsWith(".jpg") || a.endsWith(".jpeg")) return "image/jpeg";
        if (a.endsWith(".webp")) return "image/webp";
        if (a.endsWith(".ico")) return "image/x-icon";
        if (a.endsWith(".txt")) return "text/plain";
        if (a.endsWith(".wasm")) return "application/wasm";
        return "application/octet-stream";
    }

    /**
     * The scheme and host test is left to NavPolicy against localhost; a null Uri is never the app
     * origin.
     */
    static boolean isAppOrigin(Uri u) {
        return u != null && NavPolicy.isAppOrigin(u.getScheme(), u.getHost(), HOST);
    }

    /**
     * shouldInterceptRequest runs on a WebView background thread, hence the lock on hosts.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // A missing host is counted under "?".
        String host = url != null && url.getHost() != null ? url.getHost().toLowerCase(Locale.ROOT) : "?";
        // Counted before any decision.
        synchronized (hosts) {
            hosts.put(host, hosts.containsKey(host) ? hosts.get(host) + 1 : 1);
        }
        // Returning null lets the WebView load a sub-resource from the network as it normally
        // would.
        if (!isAppOrigin(url)) {
            // Other origins: a main-frame load is refused, sub-resources go to the network as usual.
            return request.isForMainFrame() ? status(403, "Forbidden") : null;
        }
        String path = url.getPath() == null ? "/" : url.getPath();
        // The drain page is the only document the main frame may load.
        if (request.isForMainFrame() && !DRAIN_PATH.equals(path)) return status(403, "Forbidden");
        String asset = assetFor(path);
        if (asset == null) return status(403, "Forbidden");
        InputStream in;
        String mime = mimeFor(asset);
        // The guard gets the path relative to public/, so public/js/app.js becomes /js/app.js. A
        // refusal that leaves the guard tampered is reported before the 404.
        if (guard != null) {
            // Serve the bytes the guard verified, not a second read of the file.
            ServeGuard.Result result = guard.checkRead("/" + asset.substring("public/".length()), false, false);
            if (result.outcome == ServeGuard.Outcome.REFUSE) {
                if (guard.tampered()) {
                    try {
                        listener.onTamper();
                    } catch (RuntimeException ignored) {
                    }
                }
                return status(404, "Not Found");
            }
            // An allowed result without verified bytes is also a 404, so this branch serves only
            // verified bytes.
            if (result.verifiedBytes == null) return status(404, "Not Found");
            in = new ByteArrayInputStream(result.verifiedBytes);
            return response(mime, in);
        }
        // Without a guard the asset is streamed from the APK, and a missing file becomes a 404.
        try {
            in = assets.open(asset, AssetManager.ACCESS_STREAMING);
        } catch (IOException e) {
            return status(404, "Not Found");
        }
        return response(mime, in);
    }

    /**
     * utf-8 is declared only for text types, JavaScript, JSON and SVG, and binary types get no
     * charset. HTML is marked no-store while other assets carry no cache header.
     */
    private static WebResourceResponse response(String mime, InputStream in) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CspWebViewClient.HEADER, CspWebViewClient.POLICY);
        if (mime.equals("text/html")) headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(mime,
            (mime.startsWith("text/") || mime.equals("application/javascript")
                || mime.equals("application/json") || mime.equals("image/svg+xml")) ? "utf-8" : null,
            200, "OK", headers, in);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so the main frame stays on the page it first
        // loaded.
        refusedNavigations++;
        return true; // refuse every navigation
    }

    /**
     * The deprecated string overload refuses and counts in the same way.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        refusedNavigations++;
        return true;
    }

    /**
     * Returning true marks the renderer loss as handled so the app process is not killed. Listener
     * exceptions are swallowed so this still returns true.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.w(TAG, "drain renderer gone");
        try {
            listener.onRendererGone();
        } catch (RuntimeException ignored) {
        }
        return true; // handled: the app process lives on
    }

    /** Which hosts the page requested, and how often. */
    String hostSummary() {
        // Locked because counts are written from the request thread while this is read from the
        // main thread.
        synchronized (hosts) {
            return hosts.toString();
        }
    }

    /** An empty plain-text response with the given status and the same CSP as served assets. */
    private static WebResourceResponse status(int code, String reason) {
        // Used for every refusal: 403 for refused origins, paths and main-frame documents, and 404
        // for missing or unverified assets.
        Map<String, String> headers = new HashMap<>();
        headers.put(CspWebViewClient.HEADER, CspWebViewClient.POLICY);
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8", code, reason, headers,
            new ByteArrayInputStream(new byte[0]));
    }
}
