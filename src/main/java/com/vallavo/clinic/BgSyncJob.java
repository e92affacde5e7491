/*
 * Runs one background drain as a job. It decides first from the cookie and the baked-in source,
 * which settles most runs without a WebView. On a RUN it picks the real bundle source on a worker
 * thread, decides again on the main thread, and only then builds a WebView that loads the drain
 * page. The page's result is read once a second until it answers, the watchdog fires, the renderer
 * dies, or tamper is reported. Each of these ends in finish, which records the outcome, updates
 * the widget store, tears the WebView down and tells the scheduler whether to retry, while the
 * finished flag lets only the first ending take effect.
 */
package com.vallavo.clinic;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background drain job. It loads the app's own drain page in a throwaway WebView and polls
 * `window.__snkBgResult` for the page's answer, then records the outcome and updates the widget.
 */
public class BgSyncJob extends JobService {

    private static final String TAG = "ClinicBgSync";

    /** Time budget handed to the drain page. */
    static final long PAGE_BUDGET_MS = 120000L;

    /** Hard limit for a whole drain run. */
    static final long WATCHDOG_MS = 5 * 60 * 1000L;

    /** How often to poll `window.__snkBgResult`. */
    private static final long POLL_MS = 1000L;

    /** Reads the page's result as a JSON string, or null when there is none yet. */
    private static final String READ = "(function(){try{var r=window.__snkBgResult;return r?JSON.stringify(r):null}catch(e){return null}})()";

    // The running job, so it can be stopped from outside.
    private static volatile WeakReference<BgSyncJob> current = new WeakReference<>(null);
    /**
     * One thread shared by all job instances, so source decisions from overlapping starts run one
     * after another.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Endings, polls and deferred arming are posted through this handler, and destroyWeb clears
     * everything posted through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private JobParameters params;
    private WebView web;
    private BgWebViewClient client;
    private long startedAt;
    /**
     * Set by whichever ending comes first; every ending path and posted callback checks it, so
     * later ones do nothing.
     */
    private boolean finished;

    /**
     * Returns false when the baked-in source already settles the outcome, so the job is done at
     * once; otherwise returns true and jobFinished is called later from the main thread.
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        params = jobParams;
        finished = false;

        String cookie;
        // A CookieManager failure is handled like having no cookie for the app origin.
        try {
            cookie = CookieManager.getInstance().getCookie(BgWebViewClient.ORIGIN);
        } catch (RuntimeException e) {
            cookie = null;
        }

        // The cheap first decision uses only the baked-in source; a RUN here still needs the real
        // source chosen below and a second decision.
        BgSyncDecision.Decision viaBaked = BgSyncDecision.decide(
            BgSync.facts(this, cookie, BgSource.baked()));
        if (viaBaked.action != BgSyncDecision.Action.RUN) {
            Log.i(TAG, "job start: " + viaBaked);
            act(viaBaked);
            return false; // decided without a WebView
        }

        // running and rerun are static flags shared with BgSync; rerun is cleared so only requests
        // arriving during this run trigger a follow-up in finish.
        BgSync.running = true;
        BgSync.rerun = false;
        current = new WeakReference<>(this);
        final String cookieForAuthed = cookie;
        final int vcForUpdater = versionCode();

        WORKER.execute(() -> {
            // Choosing the source happens off the main thread; a tamper report ends the run.
            BgSource src = BgSource.decide(this, vcForUpdater, (bundleId, reason) ->
                main.post(() -> {
                    if (!finished) finish(null, "bundle_tamper");
                }));
            // The decision is repeated with the chosen source; a result other than RUN ends the
            // job here without rescheduling.
            main.post(() -> {
                if (finished) return;
                BgSyncDecision.Decision d = BgSyncDecision.decide(
                    BgSync.facts(this, cookieForAuthed, src));
                Log.i(TAG, "job start: " + d + " source=" + src);
                if (d.action != BgSyncDecision.Action.RUN) {
                    finished = true;
                    BgSync.running = false;
                    act(d);
                    jobFinished(params, false);
                    return;
                }
                // The foreground is serving a different bundle than the one chosen here: skip.
                Object[] served = BootSlot.servingForBackground();
                // Only when served[0] is TRUE is served[3] compared with the chosen bundle id; on
                // a mismatch the job ends without act and without rescheduling.
                if (Boolean.TRUE.equals(served[0]) && !Objects.equals(served[3], src.bundleId)) {
                    Log.i(TAG, "job start: SKIP:bundle_skew_late source=" + src);
                    finished = true;
                    BgSync.running = false;
                    jobFinished(params, false);
                    return;
                }
                // A failure while building the WebView becomes a start_failed ending, so
                // jobFinished is still called.
                try {
                    startDrain(src);
                } catch (RuntimeException e) {
                    Log.w(TAG, "drain could not start: " + e.getClass().getSimpleName());
                    finish(null, "start_failed");
                }
            });
        });
        return true; // working on another thread
    }

    /**
     * Applies the side effects of a decision that is not RUN. SKIP_CLEAR_WIDGET runs the
     * signed-out handling, and DEFER arms a new run after BgSync.DEFER_MS, fifteen minutes; other
     * actions do nothing.
     */
    private void act(BgSyncDecision.Decision d) {
        switch (d.action) {
            case SKIP_CLEAR_WIDGET:
                // Signed out: the whole store goes, not just the numbers.
                WidgetStore.clear(this);
                BgSync.onSignedOut(this);
                break;
            case DEFER:
                main.post(() -> BgSync.arm(getApplicationContext(), BgSync.DEFER_MS, "deferred"));
                break;
            default:
                break;
        }
    }

    /** Stops the running job from outside; returns whether one was stopped. */
    static boolean stopCurrent(String why) {
        BgSyncJob j = current.get();
        // A job already collected through the weak reference, or already finished, counts as not
        // stopped.
        if (j == null || j.finished) return false;
        j.finishStopped(why);
        return true;
    }

    /** Stopped from outside: tears down and finishes without rescheduling. */
    private void finishStopped(String why) {
        if (finished) return;
        finished = true;
        Log.i(TAG, "job end (" + why + "): stopped, not rescheduled hosts=" +
            (client == null ? "{}" : client.hostSummary()));
        destroyWeb();
        BgSync.running = false;
        // rerun is dropped too, so unlike finish no follow-up run is armed after an outside stop.
        BgSync.rerun = false;
        jobFinished(params, false);
    }

    private void startDrain(BgSource src) {
        BootSlot.lockServiceWorkers();

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);  // the drain runs in the page
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);

        // Listener callbacks come from WebView threads; both post to main and reuse finish, whose
        // finished check drops duplicate endings.
        client = new BgWebViewClient(getAssets(), src.guard, new BgWebViewClient.Listener() {
            @Override public void onRendererGone() {
                main.post(() -> finish(null, "renderer_gone"));
            }
            @Override public void onTamper() {
                main.post(() -> finish(null, "bundle_tamper"));
            }
        });
        web.setWebViewClient(client);
        // Console messages reach logcat only in debuggable builds.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        web.setWebChromeClient(new WebChromeClient() {
            // Returning true marks a message as handled and keeps it out of logcat, so release
            // builds return true and debuggable builds return false.
            @Override public boolean onConsoleMessage(ConsoleMessage m) { return !debug; }
        });

        // Set just before loading, so the watchdog and the logged ms cover only the page run.
        startedAt = System.currentTimeMillis();
        web.loadUrl(BgWebViewClient.ORIGIN + BgWebViewClient.DRAIN_PATH + "?h=1&vc=" + versionCode()
            + "&budget=" + PAGE_BUDGET_MS);
        main.postDelayed(this::poll, POLL_MS);
    }

    private void poll() {
        if (finished || web == null) return;
        if (System.currentTimeMillis() - startedAt > WATCHDOG_MS) {
            finish(null, "watchdog");
            return;
        }
        web.evaluateJavascript(READ,
            raw -> {
                if (finished) return;
                Map<String, Object> r = parseAnswer(raw);
                if (r != null) {
                    finish(r, "answered");
                } else {
                    // Each poll is scheduled only from the previous callback, so reads never
                    // overlap.
                    main.postDelayed(this::poll, POLL_MS);
                }
            });
    }

    /** evaluateJavascript hands back a JSON-encoded string. Two decodings: the transport, then the
     *  envelope, whose "answer" object is returned; null when there is no usable answer. */
    static Map<String, Object> parseAnswer(String raw) {
        // A script result of null arrives as the literal text null.
        if (raw == null || raw.equals("null") || raw.isEmpty()) return null;
        try {
            // The page's object goes through JSON.stringify and is then wrapped by the transport
            // as a JSON string literal. The first parse yields that string, and the second yields
            // the envelope holding "answer".
            Object outer = MiniJson.parse(raw.getBytes(StandardCharsets.UTF_8));
            if (!(outer instanceof String)) return null;
            Object env = MiniJson.parse(((String) outer).getBytes(StandardCharsets.UTF_8));
            return MiniJson.obj(env, "answer");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ends the run once. BgSyncDecision.afterRun builds the outcome from the page answer (null on
     * watchdog, renderer loss, tamper or start failure) and the stored retry count. The outcome is
     * recorded, then drives the widget update and whether the scheduler retries.
     */
    private void finish(Map<String, Object> raw, String how) {
        if (finished) return;
        finished = true;

        BgSyncDecision.Outcome out = BgSyncDecision.afterRun(raw, BgSync.retries(this));
        Log.i(TAG, "job end (" + how + "): " + out + " in_flight_at_answer=" +
            (raw == null ? "?" : raw.get("inFlight")) + " hosts=" + (client == null ? "{}" : client.hostSummary()) +
            " navRefused=" + (client == null ? 0 : client.refusedNavigations) +
            " ms=" + (System.currentTimeMillis() - startedAt));
        BgSync.recordRun(this, out);

        // DONE_CLEAR_WIDGET wipes the store and runs the signed-out handling; otherwise the widget
        // changes only when the page answered.
        if (out.after == BgSyncDecision.After.DONE_CLEAR_WIDGET) {
            WidgetStore.clear(this);
            BgSync.onSignedOut(this);
        } else if (raw != null) {
            applyWidget(raw.get("widget"), out.left);
        }

        // Teardown comes before jobFinished, so the WebView is gone before the scheduler can start
        // the next job.
        destroyWeb();
        BgSync.running = false;

        // Only a RETRY outcome asks the scheduler to reschedule this job.
        boolean again = out.after == BgSyncDecision.After.RETRY;
        jobFinished(params, again);

        // A rerun requested during this run is armed only when no retry is pending, so the two
        // never both start a run.
        if (!again && BgSync.rerun) {
            BgSync.rerun = false;
            main.post(() -> BgSync.armIfQueued(getApplicationContext(), "rerun"));
        }
    }

    /** Writes the widget snapshot when it validates; otherwise only updates the queue count. */
    private void applyWidget(Object w, int left) {
        if (!(w instanceof Map)) return;
        try {
            WidgetStore.write(this, WidgetModel.parse((Map) w));
        } catch (WidgetModel.Refused e) {
            Log.w(TAG, "widget numbers refused: " + e.getMessage());
            WidgetModel cur = WidgetStore.read(this);
            // With no stored snapshot or a negative left, the store is untouched; otherwise only
            // the queue count changes and attention is kept.
            if (cur != null && left >= 0) {
                WidgetStore.write(this, cur.withQueue(left, cur.attention));
            }
        }
    }

    /**
     * Returns true so the scheduler reschedules the job; unlike finish, nothing is recorded and
     * the widget is left as it was. The stop reason is read only on S and later and logged as -1
     * before.
     */
    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log.i(TAG, "job stopped by the system (reason " +
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? jobParams.getStopReason() : -1) + ")");
        finished = true;
        destroyWeb();
        BgSync.running = false;
        return true;
    }

    private void destroyWeb() {
        // Flush the cookie jar so a session refreshed during this run is persisted.
        try {
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
        }
        // Drops the pending poll and any posted endings, so nothing touches this job after
        // teardown.
        main.removeCallbacksAndMessages(null);
        WebView w = web;
        web = null;
        if (w != null) {
            try {
                w.stopLoading();
                // about:blank unloads the drain page before destroy; a WebView error here is
                // ignored because the run is already over.
                w.loadUrl("about:blank");
                w.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Falls back to 0 when package info cannot be read; on P and later the long code is cast to
     * int, keeping its low 32 bits.
     */
    private int versionCode() {
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) p.getLongVersionCode();
            return p.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

}
