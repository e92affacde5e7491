/*
 * Robolectric shadow for ServiceWorkerController. getInstance returns a new controller on each
 * call, but every controller writes to the same static client and SETTINGS, so a test can read
 * back what the app applied. The settings keep plain fields and add no behaviour of their own.
 */
package com.vallavo.clinic;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the WebView provider's service worker controller, which Robolectric lacks:
 * it keeps the client and settings that BootSlot.lockServiceWorkers applies.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkers {
    /**
     * Holds the last client set through any controller; it is static, so it is never cleared
     * between tests.
     */
    static ServiceWorkerClient client;
    /**
     * One shared instance, so settings applied through any controller can be read back from here.
     */
    static final Settings SETTINGS = new Settings();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return SETTINGS;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient c) {
                client = c;
            }
        };
    }

    static final class Settings extends ServiceWorkerWebSettings {
        int cacheMode;
        /**
         * Content and file access start as true and network loads start unblocked, so a test can
         * see which of them were changed; cacheMode starts at 0.
         */
        boolean contentAccess = true;
        boolean fileAccess = true;
        boolean blockNetwork;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean flag) { blockNetwork = flag; }
        @Override public boolean getBlockNetworkLoads() { return blockNetwork; }
    }
}
