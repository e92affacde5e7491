package com.vallavo.clinic;

import java.util.Locale;

/**
 * What the shell's WebViews may load. Only the app origin (https on the app host) is served in
 * the WebView; foreign main-frame requests are refused and foreign navigations leave the WebView.
 */
final class NavPolicy {

    enum Nav { ALLOW, EXTERNAL }

    private NavPolicy() {
    }

    /** True for https on appHost, the host compared without regard to case. */
    static boolean isAppOrigin(String scheme, String host, String appHost) {
        return scheme != null && host != null && appHost != null
                && scheme.toLowerCase(Locale.ROOT).equals("https")
                && host.toLowerCase(Locale.ROOT).equals(appHost.toLowerCase(Locale.ROOT));
    }

    /** A main-frame request beyond the app origin is never loaded in the WebView. */
    static boolean refuseMainFrameRequest(String scheme, String host, boolean mainFrame, String appHost) {
        return mainFrame && !isAppOrigin(scheme, host, appHost);
    }

    /** App-origin navigations stay in the WebView; every other one goes to an outside app. */
    static Nav forNavigation(String scheme, String host, boolean mainFrame, String appHost) {
        return isAppOrigin(scheme, host, appHost) ? Nav.ALLOW : Nav.EXTERNAL;
    }

    /**
     * Tracks whether a main-frame document of the app was served through the guarded path. An app
     * page that starts before any such document came from elsewhere (a cache): it is reloaded
     * once, and refused if it starts unserved again.
     */
    static final class FirstDocument {
        enum Start { PROCEED, RELOAD, REFUSE }

        private boolean served;
        private boolean reloaded;

        synchronized void onDocumentServed() {
            served = true;
        }

        synchronized Start onPageStarted(boolean appOwn) {
            if (!appOwn || served) return Start.PROCEED;
            if (reloaded) return Start.REFUSE;
            reloaded = true;
            return Start.RELOAD;
        }
    }
}
