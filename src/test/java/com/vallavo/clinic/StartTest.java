/*
 * Starts MainActivity directly with a WebView provider package set and checks that the bridge
 * exists. It also checks that each shell plugin resolves, that the baked bundle runs, that the
 * WebView client is CspWebViewClient, and that no forbidden JavaScript interface is registered.
 */
package com.vallavo.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: the launcher starts, decides the boot and serves the baked bundle. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void webViewPackage() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(p);
    }

    @Test
    public void startsOnTheBakedBundle() {
        // setup() runs the activity lifecycle through create, start and resume, so the bridge and
        // boot decision exist afterwards.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertNotNull(a.getBridge());
        StringBuilder plugins = new StringBuilder();
        for (String name : new String[] {"VallavoBundle", "VallavoWidget", "Filesystem", "CapacitorCookies",
                "CapacitorHttp", "Preferences", "WebView"}) {
            plugins.append(' ').append(name).append('=').append(a.getBridge().getPlugin(name).getPluginClass().getSimpleName());
        }
        // Prints the boot reason, running bundle, app URL and plugin classes to the test log for
        // diagnosis.
        System.out.println("boot: " + BootSlot.bootReason() + ", running " + BootSlot.runningBundleId()
                + ", url " + a.getBridge().getAppUrl() + ", plugins:" + plugins);
        // A null running bundle id means the baked bundle was chosen.
        assertEquals(null, BootSlot.runningBundleId());
        assertTrue(a.getBridge().getWebViewClient() instanceof CspWebViewClient);
        for (String name : BootSlot.FORBIDDEN_JS_INTERFACES) {
            // For each name in FORBIDDEN_JS_INTERFACES, the WebView shadow shows nothing
            // registered.
            assertNull(shadowOf(a.getBridge().getWebView()).getJavascriptInterface(name));
        }
        assertTrue(a.getBridge().getWebView() instanceof WebView);
    }
}
