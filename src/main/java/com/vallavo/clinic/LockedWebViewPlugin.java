/*
 * Takes the WebView plugin name and rejects all four server-path methods with WEBVIEW_LOCKED, so
 * the page can neither change, persist nor read the base path.
 */
package com.vallavo.clinic;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Replaces the WebView plugin and refuses every call, so the server path
 * cannot be read or changed from the page.
 */
@CapacitorPlugin(name = "WebView")
public class LockedWebViewPlugin extends Plugin {

    static final String REFUSAL =
            "disabled in the Clinicly shell (1.6.52 L1)";

    @PluginMethod
    public void setServerAssetPath(PluginCall call) {
        call.reject(REFUSAL, "WEBVIEW_LOCKED");
    }

    @PluginMethod
    public void setServerBasePath(PluginCall call) {
        call.reject(REFUSAL, "WEBVIEW_LOCKED");
    }

    /**
     * Even reading the path is refused, not just setting it.
     */
    @PluginMethod
    public void getServerBasePath(PluginCall call) {
        call.reject(REFUSAL, "WEBVIEW_LOCKED");
    }

    @PluginMethod
    public void persistServerBasePath(PluginCall call) {
        call.reject(REFUSAL, "WEBVIEW_LOCKED");
    }
}
