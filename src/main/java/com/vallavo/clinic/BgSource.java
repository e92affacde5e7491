/*
 * Picks the build a background sync run should load: a verified bundle directory, the built-in
 * baked build, or a refusal carrying a reason string. decide gathers the Android-side inputs
 * (whether the boot slot is serving, a shared or freshly built bundle manager, and the last index
 * refresh time), may refresh the signed index first, then hands the choice to decideCore.
 * decideCore reads boot facts and state, applies the skew rules, and accepts a bundle only when
 * its guard passes a read of /bgsync.html. Any throwable on these paths becomes the refusal
 * "ota_unreadable".
 */
package com.vallavo.clinic;

import android.content.Context;
import android.util.Log;

import java.io.File;

final class BgSource {
    private static final String TAG = "VallavoBgSync";
    /**
     * Index refresh cadence used when the slot reports foreground serving: 6 h = 21,600,000 ms;
     * otherwise the 1 h job cadence below applies.
     */
    static final long INDEX_REFRESH_ALIVE_MS = 6 * 60 * 60 * 1000;
    static final long INDEX_REFRESH_JOB_MS = 60 * 60 * 1000;

    interface Fetcher { byte[] get() throws java.io.IOException; }

    final String bundleId;
    final File dir;
    final ServeGuard guard;
    /**
     * Non-null marks a refusal; toString checks it before bundleId, so a refusal always prints as
     * "refused:" plus the reason.
     */
    final String refused;

    private BgSource(String bundleId, File dir, ServeGuard guard, String refused) {
        this.bundleId = bundleId;
        this.dir = dir;
        this.guard = guard;
        this.refused = refused;
    }

    /**
     * All fields null means the built-in build; only decideCore's success path sets bundleId, dir
     * and guard.
     */
    static BgSource baked() { return new BgSource(null, null, null, null); }
    static BgSource refused(String why) { return new BgSource(null, null, null, why); }

    @Override public String toString() {
        return refused != null ? "refused:" + refused
                : (bundleId != null ? "bundle:" + bundleId : "baked");
    }

    static BgSource decide(Context ctx, int versionCode, ServeGuard.TamperListener tamperListener) {
        try {
            DebugSeam.load(ctx);
            Object[] slot = BootSlot.servingForBackground();
            // Comparing with Boolean.TRUE makes a null or non-Boolean first entry read as not
            // serving; slot[3] is later cast to String as the served id.
            boolean slotServing = Boolean.TRUE.equals(slot[0]);
            BundleManager m;
            // The slot's manager is reused only while it serves; otherwise a private manager is
            // built over the app-private "snk_bundles" directory.
            if (slotServing && BootSlot.manager() != null) {
                m = BootSlot.manager();
            } else {
                m = new BundleManager(ctx.getDir("snk_bundles", Context.MODE_PRIVATE),
                        BundleManager.loadKeys(DebugSeam.keys()),
                        new BundleManager.Shell(versionCode, 1, BootSlot.bakedBundleSeq(ctx)));
            }
            long now = System.currentTimeMillis();
            android.content.SharedPreferences bp = BgSync.prefs(ctx);
            // The fetch lambda is lazy and runs only if maybeRefreshIndex finds a refresh due; the
            // stamp lambda stores the success time under "indexOkAt", which is read back here on
            // the next call.
            maybeRefreshIndex(m, now, slotServing, bp.getLong("indexOkAt", 0),
                    () -> BundleNet.get(DebugSeam.releasesBase() + "bundles/index.signed.json",
                            BundleManager.INDEX_ENVELOPE_CAP, 2),
                    t -> bp.edit().putLong("indexOkAt", t).apply());
            // decideCore works in seconds, so the millisecond clock is divided by 1000.
            return decideCore(m, now / 1000, slotServing, (String) slot[3], tamperListener);
        } catch (Throwable t) {
            Log.w(TAG, "bundle state unreadable: " + t.getClass().getSimpleName());
            return refused("ota_unreadable");
        }
    }

    // Decides which build the background worker opens. When a bundle is being
    // served in the foreground, the served id must match the active boot target;
    // otherwise only a target that is already active is used, and no target
    // means the baked build (or a fallback refusal when bundle state exists).
    static BgSource decideCore(BundleManager m, long nowSec, boolean slotServing,
                               String servedId, ServeGuard.TamperListener tamperListener) {
        BundleManager.BootDecision d;
        String active;
        try {
            // One-element array used as an out-parameter, so gatherBootFacts can hand back the
            // stored state alongside the facts.
            BundleManager.State[] st = new BundleManager.State[1];
            BundleManager.BootFacts bf = m.gatherBootFacts(nowSec, st);
            if (bf.gatherFailed || bf.stateCorrupt) return refused("ota_unreadable");
            d = BundleManager.decideBoot(bf);
            BundleManager.State stInner = st[0];
            boolean anyState = stInner != null && (stInner.active != null || stInner.pending != null);
            // active is set only when the boot target equals the stored active id; a target that
            // is still only pending leaves it null.
            active = (d.target != null && stInner != null && d.target.equals(stInner.active)) ? d.target : null;
            if (!slotServing) {
                // Example: no target and no stored active or pending id gives baked; no target
                // with a pending id stored gives "ota_fallback".
                if (d.target == null) return anyState ? refused("ota_fallback") : baked();
                if (active == null) return refused("ota_pending");
            }
        } catch (Throwable t) {
            return refused("ota_unreadable");
        }
        try {
            if (slotServing) {
                // In served mode, a null served id is accepted only when there is neither an
                // active target nor any boot target, which falls back to baked.
                if (servedId == null) {
                    if (active == null && d.target == null) return baked();
                    return refused("bundle_skew");
                } else if (!servedId.equals(active)) {
                    return refused("bundle_skew");
                }
            }
            String target = d.target;
            // Here target is non-null: non-served mode returned unless active equals it, and
            // served mode required servedId to equal a non-null active.
            BundleManager.Manifest bman = m.loadStoredManifest(target);
            File dir = m.bundleDir(target);
            ServeGuard g = new ServeGuard(target, dir, bman, tamperListener);
            // The bundle is accepted only when this guarded read passes and yields verified bytes;
            // the same guard is kept in the result.
            ServeGuard.Result r = g.checkRead("/bgsync.html", false, false);
            if (r.outcome != ServeGuard.Outcome.PASS || r.verifiedBytes == null)
                return refused("ota_no_bgsync");
            return new BgSource(target, dir, g, null);
        } catch (Throwable t) {
            return refused("ota_unreadable");
        }
    }

    static boolean maybeRefreshIndex(BundleManager m, long nowMs, boolean slotServing, long lastOkMs,
                                     Fetcher fetch, java.util.function.LongConsumer stamp) {
        // Without verification keys no index is fetched.
        if (m.keys.isEmpty()) return false;
        long cadence = slotServing ? INDEX_REFRESH_ALIVE_MS : INDEX_REFRESH_JOB_MS;
        // Example with the job cadence: exactly 3,600,000 ms since the last stamp still skips, one
        // more millisecond triggers; a lastOkMs of 0 makes the first run due.
        if (nowMs - lastOkMs <= cadence) return false;
        // no active or pending bundle: nothing to refresh the index for
        BundleManager.State st = m.readState(null);
        // Returns false before any network call when the state holds neither id.
        if (st.active == null && st.pending == null) return false;
        try {
            byte[] bytes = fetch.get();
            BundleManager.Verdict v = m.acceptIndex(bytes, nowMs / 1000L);
            // Only rejects not marked restrictOnly are recorded, as "index_" plus the reason.
            if ("reject".equals(v.verdict) && !v.restrictOnly) m.recordError("index_" + v.reason);
            // The stamp is written whenever a verdict comes back, rejected or not, so a rejected
            // index also waits a full cadence.
            stamp.accept(nowMs); // the client's own clock
            return true;
        } catch (java.io.IOException | RuntimeException t) {
            // failures are only logged; the stamp is not written, so the next run retries
            try {
                Log.i(TAG, "background index refresh failed: "
                        + t.getClass().getSimpleName() + " (not stamped; retried next run)");
            } catch (RuntimeException ignored) { /* logging failure is ignored */ }
            return false;
        }
    }
}
