package com.vallavo.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertNotNull(a.getBridge());
        System.out.println("boot: " + BootSlot.bootReason() + ", running " + BootSlot.runningBundleId()
                + ", url " + a.getBridge().getAppUrl());
        assertEquals(null, BootSlot.runningBundleId());
        assertNotNull(a.getBridge().getPlugin("VallavoBundle"));
        assertTrue(a.getBridge().getWebView() instanceof WebView);
    }
}
