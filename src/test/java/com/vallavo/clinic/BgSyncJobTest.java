package com.vallavo.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Job 9: the background sync as JobScheduler starts it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BgSyncJobTest {

    static JobScheduler jobs() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Signs in: the session cookie, then a push with two items queued. */
    static Page signedIn() {
        Page page = Page.start();
        CookieManager.getInstance().setCookie(BgWebViewClient.ORIGIN, "sb-abcdef1-auth-token=t");
        long now = System.currentTimeMillis();
        Page.Answer a = page.call("VallavoWidget", "set",
                WidgetJobsTest.push(WidgetJobsTest.model(now, WidgetModel.dayKey(now, "Asia/Baghdad"), "en"), 2));
        assertTrue(a.ok);
        return page;
    }

    static JobParameters params() throws Exception {
        Constructor<?> c = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
            if (k.getParameterCount() > c.getParameterCount()) c = k;
        }
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] types = c.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == int.class) args[i] = BgSync.JOB_ID;
            else if (types[i] == long.class) args[i] = 0L;
        }
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = BgSyncJob.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts the job and waits for its drain WebView. */
    static WebView startDrain(BgSyncJob job) throws Exception {
        assertTrue(job.onStartJob(params()));
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object web = field(job, "web");
            if (web != null) return (WebView) web;
            Thread.sleep(20);
        }
        throw new AssertionError("no drain WebView");
    }

    static String answer(String json) {
        return org.json.JSONObject.quote(json);
    }

    static WebResourceResponse get(WebView web, String url, boolean mainFrame) {
        WebResourceRequest req = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, req);
    }

    @Test
    public void drainRunsWhenTheAppLeavesAndAppliesTheAnswer() throws Exception {
        Page page = signedIn();
        Context app = RuntimeEnvironment.getApplication();
        assertNotNull(jobs().getPendingJob(BgSync.JOB_ID));

        // On screen the run is deferred by fifteen minutes.
        jobs().cancel(BgSync.JOB_ID);
        assertFalse(Robolectric.buildService(BgSyncJob.class).create().get().onStartJob(params()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BgSync.DEFER_MS, jobs().getPendingJob(BgSync.JOB_ID).getMinLatencyMillis());

        // Leaving the app arms it at once.
        page.controller.pause().stop();
        JobInfo armed = jobs().getPendingJob(BgSync.JOB_ID);
        assertEquals(0, armed.getMinLatencyMillis());

        BgSyncJob job = Robolectric.buildService(BgSyncJob.class).create().get();
        WebView web = startDrain(job);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://localhost/bgsync?h=1&vc="));
        WebResourceResponse drain = get(web, "https://localhost/bgsync", true);
        assertEquals(200, drain.getStatusCode());
        assertTrue(new String(drain.getData().readAllBytes(), StandardCharsets.UTF_8).contains("__snkBgResult"));
        // The drain page runs the app's code against the same hosts as the foreground pages.
        WebResourceResponse foreground = new WebResourceResponse("text/html", "utf-8", null);
        CspWebViewClient.withCsp(foreground);
        assertEquals(foreground.getResponseHeaders().get(CspWebViewClient.HEADER),
                drain.getResponseHeaders().get(CspWebViewClient.HEADER));
        assertEquals(403, get(web, "https://localhost/index.html", true).getStatusCode());
        assertEquals(403, get(web, "https://example.org/", true).getStatusCode());
        assertEquals(403, get(web, "https://localhost/_capacitor_file_/data", false).getStatusCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = System.currentTimeMillis();
        String widget = WidgetJobsTest.modelText(now, WidgetModel.dayKey(now, "Asia/Baghdad"), "en").replace("\"today\":5", "\"today\":7");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                answer("{\"v\":1,\"stop\":\"\",\"left\":0,\"inFlight\":0,\"widget\":" + widget + "}"));

        ShadowJobService done = shadowOf(job);
        assertTrue(done.getIsJobFinished());
        assertFalse(done.getIsRescheduleNeeded());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(BgSync.prefs(app).getString("last", "").startsWith("DONE:drained"));
        assertEquals(0, BgSync.pending(app));
        assertEquals(7, WidgetStore.read(app).today);
        assertFalse(BgSync.running);
    }

    @Test
    public void failedRunsRetryAndOutsideEndingsStop() throws Exception {
        Page page = signedIn();
        Context app = RuntimeEnvironment.getApplication();
        page.controller.pause().stop();

        // The page stopped on the network with work left: retried.
        BgSyncJob job = Robolectric.buildService(BgSyncJob.class).create().get();
        WebView web = startDrain(job);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer("{\"v\":1,\"stop\":\"net\",\"left\":3}"));
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(1, BgSync.retries(app));
        assertEquals(3, BgSync.pending(app));

        // The renderer died.
        job = Robolectric.buildService(BgSyncJob.class).create().get();
        web = startDrain(job);
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(2, BgSync.retries(app));

        // The page never answers: the watchdog ends the run.
        job = Robolectric.buildService(BgSyncJob.class).create().get();
        web = startDrain(job);
        Field started = BgSyncJob.class.getDeclaredField("startedAt");
        started.setAccessible(true);
        started.setLong(job, System.currentTimeMillis() - BgSyncJob.WATCHDOG_MS - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(BgSync.prefs(app).getString("last", "").startsWith("RETRY:no_answer"));

        // Signing out during a run stops it without a retry.
        job = Robolectric.buildService(BgSyncJob.class).create().get();
        startDrain(job);
        assertTrue(page.call("VallavoWidget", "clear", null).ok);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertNull(jobs().getPendingJob(BgSync.JOB_ID));

        // Without the session cookie the job clears the widget and does not run.
        page.call("VallavoWidget", "set",
                WidgetJobsTest.push(WidgetJobsTest.model(System.currentTimeMillis(), "2026-01-01", "en"), 2));
        CookieManager.getInstance().removeAllCookies(null);
        assertFalse(Robolectric.buildService(BgSyncJob.class).create().get().onStartJob(params()));
        assertNull(WidgetStore.read(app));
        assertFalse(BgSync.prefs(app).getBoolean("signedIn", true));
    }

    @Test
    public void decisionAndOutcomeRules() throws Exception {
        BgSyncDecision.Facts f = new BgSyncDecision.Facts();
        f.locked = true;
        assertEquals("SKIP_CLEAR_WIDGET:signed_out", BgSyncDecision.decide(f).toString());
        f.sessionCookie = true;
        f.pushedSignedIn = true;
        assertEquals("SKIP:locked", BgSyncDecision.decide(f).toString());
        f.locked = false;
        f.sourceRefused = "ota_pending";
        assertEquals("SKIP:ota_pending", BgSyncDecision.decide(f).toString());
        f.sourceRefused = null;
        assertEquals("SKIP:never_pushed", BgSyncDecision.decide(f).toString());
        f.pending = 0;
        assertEquals("SKIP:nothing_queued", BgSyncDecision.decide(f).toString());
        f.pending = 1;
        assertEquals("RUN:queued", BgSyncDecision.decide(f).toString());
        assertFalse(BgSyncDecision.hasSessionCookie("a=1; sb-abcdef1-auth-token= ; sb-ab-auth-token=x"));
        assertTrue(BgSyncDecision.hasSessionCookie("a=1; sb-abcdef1-auth-token.0=x"));

        Map<String, Object> a = new HashMap<>();
        a.put("v", 1L);
        a.put("stop", "no-scope");
        assertEquals(BgSyncDecision.After.DONE_CLEAR_WIDGET, BgSyncDecision.afterRun(a, 0).after);
        a.put("stop", "floor");
        a.put("left", 250_000L);
        assertEquals("DONE:floor:left=-1", BgSyncDecision.afterRun(a, 0).toString());
        a.put("stop", "net");
        a.put("left", 4L);
        assertEquals("RETRY:net:left=4", BgSyncDecision.afterRun(a, 6).toString());
        assertEquals("DONE:gave_up_net:left=4", BgSyncDecision.afterRun(a, 7).toString());
        a.put("v", 1.0);
        assertEquals("RETRY:bad_answer:left=-1", BgSyncDecision.afterRun(a, 0).toString());
        // The transport wraps the page's JSON text in a string literal; anything else is no answer.
        assertNull(BgSyncJob.parseAnswer("{\"v\":1}"));
        assertNull(BgSyncJob.parseAnswer(answer("{\"v\":1} x")));
        assertEquals(1L, BgSyncJob.parseAnswer(answer("{\"v\":1}")).get("v"));
    }
}
