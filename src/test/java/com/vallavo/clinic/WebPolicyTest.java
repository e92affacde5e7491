package com.vallavo.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 12: the main WebView's navigation policy, the locked page and renderer loss. */
@RunWith(RobolectricTestRunner.class)
public class WebPolicyTest {

    @Test
    public void foreignNavigationLeavesTheWebView() {
        Page page = Page.start();
        WebViewClient client = page.bridge.getWebViewClient();
        WebView view = page.bridge.getWebView();
        assertTrue(client instanceof CspWebViewClient);

        // Returning true keeps the WebView from loading the URL; the client starts an outside
        // activity instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/x"));
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/x", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        // http on the app host is not the app origin either.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://localhost/"));
        assertEquals("http://localhost/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // An https page on the app host loads in the WebView, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://localhost/settings"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A main-frame request to a foreign origin through the request guard is answered with 403.
        assertEquals(403, BundleJobsTest.get(page, "https://example.org/", true).getStatusCode());
    }

    @Test
    public void anUnservedAppPageIsReloadedOnceThenRefused() throws Exception {
        Page page = Page.start();
        WebViewClient client = page.bridge.getWebViewClient();
        WebView view = page.bridge.getWebView();
        ShadowWebView shadow = shadowOf(view);

        // No document has been served yet, so the first page start makes the client reload the app
        // URL after the looper runs.
        client.onPageStarted(view, "https://localhost/", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.bridge.getAppUrl(), shadow.getLastLoadedUrl());
        assertNull(shadow.getLastLoadDataWithBaseURL());
        // A second start with still nothing served shows LOCKED_HTML instead of reloading again.
        client.onPageStarted(view, "https://localhost/", null);
        assertEquals(CspWebViewClient.LOCKED_HTML, shadow.getLastLoadDataWithBaseURL().data);

        // Once a document was served through the client, app pages proceed.
        Page served = Page.start();
        // Serving the index through the client marks a document as served, so the next page start
        // is left alone.
        android.webkit.WebResourceResponse index = BundleJobsTest.get(served, "/index.html", true);
        assertEquals(200, index.getStatusCode());
        assertTrue(new String(index.getData().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)
                .contains("<title>Vallavo Clinic</title>"));
        served.bridge.getWebViewClient().onPageStarted(served.bridge.getWebView(), "https://localhost/", null);
        assertNull(shadowOf(served.bridge.getWebView()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void rendererLossIsHandledByRecreatingTheActivity() {
        Page page = Page.start();
        WebView view = page.bridge.getWebView();
        // Returning true tells the WebView the renderer loss was handled; after the looper runs,
        // the view has been removed from its parent.
        assertTrue(page.bridge.getWebViewClient().onRenderProcessGone(view, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
        // With these arguments the loss is blamed on the bundle; setting the second or the fourth
        // argument to true stops it being blamed.
        assertTrue(BootSlot.rendererLossBlamesBundle("1.0.0-b2", false, true, false));
        assertFalse(BootSlot.rendererLossBlamesBundle("1.0.0-b2", true, true, false));
        assertFalse(BootSlot.rendererLossBlamesBundle("1.0.0-b2", false, true, true));
    }
}
