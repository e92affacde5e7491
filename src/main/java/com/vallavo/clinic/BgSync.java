/*
 * Keeps the single background sync job scheduled in step with state stored in the "snk_bgsync"
 * preferences. onPush records the queue count and the signed-in and lock flags, then arms or
 * cancels the job; lifecycle callbacks arm it again when an activity stops or is destroyed with
 * work still queued; sign-out clears the store and stops any run. The static running and rerun
 * flags make arm and cancel defer to a run in progress. facts and recordRun read and write the
 * same preferences for BgSyncDecision, tracking the retry count and the last outcome.
 */
package com.vallavo.clinic;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class BgSync {
    private static final String TAG = "VallavoBgSync";
    static final String PREFS = "snk_bgsync";
    /**
     * arm, cancel and onSignedOut all address the one job through this id, so scheduling again
     * replaces it.
     */
    static final int JOB_ID = 1585056517;
    /**
     * Initial backoff for the exponential policy set in arm; later delays are computed by
     * JobScheduler.
     */
    static final long BACKOFF_MS = 30_000;
    static final long DEFER_MS = 15 * 60 * 1000;

    /**
     * While true, arm only sets rerun and cancel only clears it, leaving the scheduled job
     * untouched.
     */
    static volatile boolean running;
    /** set when arm() is called while a run is in progress */
    static volatile boolean rerun;

    private BgSync() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ---------- activity-resumed tracking ---------- */
    private static volatile int resumed;

    /**
     * The synchronized check of attached registers the callbacks once per process; later calls
     * return at once.
     */
    static synchronized void attach(android.app.Activity activity) {
        if (attached) return;
        attached = true;
        activity.getApplication().registerActivityLifecycleCallbacks(
                new android.app.Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityResumed(android.app.Activity a) { resumed++; }
                    @Override public void onActivityPaused(android.app.Activity a) {
                        resumed = Math.max(0, resumed - 1);
                    }
                    @Override public void onActivityStopped(android.app.Activity a) {
                        // leaving the app with a non-empty queue arms a run
                        armIfQueued(a.getApplicationContext(), "app_left");
                    }
                    @Override public void onActivityDestroyed(android.app.Activity a) {
                        // arm from the last stored values
                        armIfQueued(a.getApplicationContext(), "app_closed");
                    }
                    @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {}
                    @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
                    @Override public void onActivityStarted(android.app.Activity a) {}
                });
    }

    private static volatile boolean attached;

    static boolean activityResumed() { return resumed > 0; }

    /* ---------- arming ---------- */

    static void onPush(Context c, int queueCount, boolean lockedFlag) {
        // Every push marks the user signed in and resets retries to 0; apply writes
        // asynchronously.
        prefs(c).edit()
                .putInt("pending", queueCount)
                .putBoolean("signedIn", true)
                .putBoolean("locked", lockedFlag)
                .putInt("retries", 0)
                .apply();
        // Example: a count of 3, unlocked, arms with no delay; a count of 0 cancels with
        // "queue_empty"; a count of 3 while locked cancels with "locked".
        if (queueCount > 0 && !lockedFlag) {
            arm(c, 0, "push");
        } else {
            cancel(c, queueCount <= 0 ? "queue_empty" : "locked");
        }
    }

    static void onSignedOut(Context c) {
        // synchronous commit
        prefs(c).edit().clear().putBoolean("signedIn", false).commit();
        stopRunning("signed_out");
        // Drops any rerun that arm recorded during the run just stopped.
        rerun = false;
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Cancels directly rather than through cancel, which would return early while running is
        // still true.
        if (js.getPendingJob(JOB_ID) != null) {
            js.cancel(JOB_ID);
            Log.i(TAG, "cancelled (signed_out)");
        }
    }

    /** Stops the current run on the main thread; off the main thread, waits up to 3 s for it. */
    static void stopRunning(String reason) {
        if (!running) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BgSyncJob.stopCurrent(reason);
        } else {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                try { BgSyncJob.stopCurrent(reason); } finally { done.countDown(); }
            });
            try {
                // Waits at most 3 s; the result is ignored, so the caller continues even if the
                // stop has not finished.
                done.await(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * -1 when no push has been stored, matching the default of Facts.pending.
     */
    static int pending(Context c) { return prefs(c).getInt("pending", -1); }

    static void armIfQueued(Context c, String reason) {
        SharedPreferences p = prefs(c);
        // A missing count reads as -1 and a missing signedIn as false, so a cleared store never
        // arms.
        if (p.getInt("pending", -1) > 0
                && p.getBoolean("signedIn", false)
                && !p.getBoolean("locked", false)) {
            arm(c, 0, reason);
        }
    }

    static void arm(Context c, long delayMs, String reason) {
        if (running) { rerun = true; return; }
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        android.app.job.JobInfo pending = js.getPendingJob(JOB_ID);
        // Keeps the scheduled job if its minimum latency is at most the requested delay. Example:
        // a job with 600,000 ms latency is replaced by a request with 0 ms; a job with 0 ms is
        // kept.
        if (pending != null && pending.getMinLatencyMillis() <= delayMs) return; // keep earlier
        android.app.job.JobInfo.Builder b = new android.app.job.JobInfo.Builder(
                JOB_ID, new ComponentName(c, BgSyncJob.class))
                .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(BACKOFF_MS, android.app.job.JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(false);
        // A delay of 0 sets no minimum latency, so the job can start as soon as a network is
        // available.
        if (delayMs > 0) b.setMinimumLatency(delayMs);
        int rc = js.schedule(b.build());
        Log.i(TAG, "armed (" + reason + ", delay " + delayMs / 1000 + " s) rc=" + rc);
    }

    static void cancel(Context c, String reason) {
        // During a run only the rerun request is cleared; the scheduled job is not cancelled.
        if (running) { rerun = false; return; }
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        if (js.getPendingJob(JOB_ID) != null) {
            js.cancel(JOB_ID);
            Log.i(TAG, "cancelled (" + reason + ")");
        }
    }

    /* ---------- decision facts ---------- */

    /** Never logs the cookie value. */
    static BgSyncDecision.Facts facts(Context c, String cookieString, BgSource src) {
        SharedPreferences p = prefs(c);
        BgSyncDecision.Facts f = new BgSyncDecision.Facts();
        // Only whether a session cookie is present is recorded, never its value.
        f.sessionCookie = BgSyncDecision.hasSessionCookie(cookieString);
        f.pushedSignedIn = p.getBoolean("signedIn", false);
        f.locked = p.getBoolean("locked", false);
        f.pending = p.getInt("pending", -1);
        f.activityResumed = activityResumed();
        // A null source is reported as "no_source"; a source that was not refused gives null.
        f.sourceRefused = src == null ? "no_source" : src.refused;
        return f;
    }

    static int retries(Context c) { return prefs(c).getInt("retries", 0); }

    static void recordRun(Context c, BgSyncDecision.Outcome o) {
        SharedPreferences.Editor e = prefs(c).edit();
        // RETRY adds one to the stored count and any other outcome resets it. Example: 2 stored
        // plus RETRY becomes 3.
        e.putInt("retries", o.after == BgSyncDecision.After.RETRY ? retries(c) + 1 : 0);
        // A left of -1 keeps the count from the last push.
        if (o.left >= 0) e.putInt("pending", o.left);
        e.putString("last", o.toString()).putLong("lastAt", System.currentTimeMillis());
        e.apply();
    }
}
