/*
 * Bridges JS calls to a bundle manager for signed over-the-air web bundles. check fetches and
 * verifies the signed index. download resolves at once, then on its own single-thread executor
 * re-fetches the index, verifies the manifest, resumes the zip download and stages the bundle.
 * getState assembles a snapshot from the manager, the boot slot and this object's volatile fields,
 * which worker threads and setSyncBusy write. The downloading flag lets only one download job be
 * queued or running at a time. check and markReady share the other executor, so they run one at a
 * time in submission order.
 */
package com.vallavo.clinic;

import android.content.Context;
import android.net.ConnectivityManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.vallavo.clinic.BundleManager.Entry;
import com.vallavo.clinic.BundleManager.Refusal;
import com.vallavo.clinic.BundleManager.State;
import com.vallavo.clinic.BundleManager.Verdict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capacitor bridge for signed OTA bundles. Everything heavy runs off the UI
 * thread: index checks and readiness on one executor, downloads on another.
 * The plugin only fetches, verifies and stages bundles; download progress,
 * errors and staging are reported through listener events, and the download
 * pauses while JS reports sync activity via setSyncBusy.
 */
@CapacitorPlugin(name = "VallavoBundle")
public class BundlePlugin extends Plugin {

    /**
     * Runs check and markReady work off the UI thread, one job at a time, separate from downloads
     * so a long transfer does not delay them.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService dlExec = Executors.newSingleThreadExecutor();
    /**
     * Claimed by compareAndSet in download and cleared in the job's finally block, so a call made
     * while a job is queued or running gets in_progress.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    private volatile boolean syncBusy;             // pause flag set from JS
    private volatile String dlState = "idle";      // idle|downloading|verifying|staged|failed
    private volatile long dlBytes, dlTotal;
    private volatile Long lastCheckAt;
    /**
     * Not volatile because only emitProgress, which runs on the download thread, reads or writes
     * it.
     */
    private long lastProgressAt;

    private static final int MAX_TRIES = 6;        // first attempt + 5 backoff retries
    private static final int CORRUPT_RETRIES = 2;  // corrupt-download restarts before failing

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject o = new JSObject();
        BundleManager mgr = BootSlot.manager();
        String running = BootSlot.runningBundleId();
        // Reported as enabled only when a manager exists and holds at least one key.
        o.put("enabled", mgr != null && !mgr.keys.isEmpty());
        // A null running bundle id means the app booted from the bundle built into the APK.
        o.put("running", running == null ? "baked" : "ota");
        JSObject baked = new JSObject();
        baked.put("version_name", BootSlot.versionName());
        baked.put("version_code", BootSlot.versionCode());
        o.put("baked", baked);

        // Without a manager, active and pending stay JSON null and last_error becomes JSON null
        // below.
        Object active = JSObject.NULL, pending = JSObject.NULL;
        Object lastError = null;
        if (mgr != null) {
            State st = mgr.readState(null);
            lastError = st.lastError;
            active = idSeq(mgr, st.active);
            pending = idSeq(mgr, st.pending);
        }
        o.put("active", active);
        o.put("pending", pending);
        o.put("last_error", lastError == null ? JSObject.NULL : lastError);
        o.put("last_check_at", lastCheckAt == null ? JSObject.NULL : lastCheckAt);
        JSObject dl = new JSObject();
        dl.put("state", dlState);
        dl.put("bytes", dlBytes);
        dl.put("total", dlTotal);
        o.put("download", dl);
        o.put("platform", "android");
        o.put("boot_reason", BootSlot.bootReason());
        o.put("running_bundle", mgr == null ? JSObject.NULL : idSeq(mgr, running));
        // Reports the number of loaded keys, or 0 when there is no manager.
        o.put("keys", mgr == null ? 0 : mgr.keys.byKid.size());
        call.resolve(o);
    }

    /**
     * Returns JSON null for a null id, otherwise an object with bundle_id and seq.
     */
    private static Object idSeq(BundleManager mgr, String bundleId) {
        if (bundleId == null) return JSObject.NULL;
        JSObject r = new JSObject();
        r.put("bundle_id", bundleId);
        try {
            // seq comes from the bundle's stored signed manifest
            r.put("seq", mgr.loadStoredManifest(bundleId).bundleSeq);
        } catch (Exception e) {
            // Any failure loading or parsing the stored manifest only blanks seq, so getState
            // still resolves.
            r.put("seq", JSObject.NULL);
        }
        return r;
    }

    // ── check: fetch and verify the index; no download ─────────────────────
    @PluginMethod
    public void check(PluginCall call) {
        // A network IOException resolves as refused/network instead of rejecting, so JS always
        // gets a status object for that case.
        io.execute(() -> {
            try {
                Verdict v = fetchIndex();
                call.resolve(verdictJson(v));
            } catch (IOException e) {
                call.resolve(status("refused", "network", null));
            }
        });
    }

    private Verdict fetchIndex() throws IOException {
        BundleManager mgr = BootSlot.manager();
        // Returns a no-keys verdict without touching the network when nothing could verify the
        // index.
        if (mgr == null || mgr.keys.isEmpty())
            return BundleManager.noKeysVerdict();
        byte[] raw = BundleNet.get(DebugSeam.releasesBase() + "bundles/index.signed.json",
                BundleManager.INDEX_ENVELOPE_CAP, 3);
        // Verification is given the current time in whole seconds.
        Verdict v = mgr.acceptIndex(raw, System.currentTimeMillis() / 1000L);
        // Updated only after the fetch and acceptIndex both return, so a network failure keeps the
        // previous check time.
        lastCheckAt = System.currentTimeMillis() / 1000L;
        // Reject reasons are stored with an index_ prefix, so reason "x" is recorded as "index_x".
        if ("reject".equals(v.verdict)) mgr.recordError("index_" + v.reason);
        return v;
    }

    private static JSObject verdictJson(Verdict v) {
        String[] st = BundleManager.checkStatus(v);
        // The index entry's id and seq are exposed only for the available and refused statuses.
        boolean adopt = "available".equals(st[0]) || "refused".equals(st[0]);
        return status(st[0], st[1], adopt ? v.entry : null);
    }

    private static JSObject status(String s, String reason, Entry e) {
        JSObject o = new JSObject();
        o.put("status", s);
        if (reason != null) o.put("reason", reason);
        if (e != null) {
            o.put("bundle_id", e.bundleId);
            o.put("seq", e.bundleSeq);
        }
        return o;
    }

    // ── download: resolve then return IMMEDIATELY; progress via events ─────
    @PluginMethod
    public void download(PluginCall call) {
        BundleManager mgr = BootSlot.manager();
        if (mgr == null || mgr.keys.isEmpty()) {
            JSObject o = new JSObject();
            o.put("started", false);
            o.put("reason", "no_keys");
            call.resolve(o);
            return;
        }
        // Atomically claims the single download slot, so two rapid calls cannot both start a job.
        if (!downloading.compareAndSet(false, true)) {
            JSObject o = new JSObject();
            o.put("started", false);
            o.put("reason", "in_progress");
            call.resolve(o);
            return;
        }
        JSObject started = new JSObject();
        started.put("started", true);
        // The call resolves before any network work, so results arrive only as listener events.
        call.resolve(started);

        dlExec.execute(() -> {
            try {
                runDownload();
            } finally {
                // Cleared in finally so an exception in the job cannot leave downloads blocked
                // forever.
                downloading.set(false);
            }
        });
    }

    private void runDownload() {
        BundleManager mgr = BootSlot.manager();
        String code = "disk_space";
        try {
            dlState = "downloading";
            // The index is fetched again, so the download acts on a fresh verdict rather than an
            // earlier check result.
            Verdict v = fetchIndex();
            // Any verdict other than adopt resets to idle, and only a reject emits an error event.
            if (!"adopt".equals(v.verdict)) {
                dlState = "idle";
                if ("reject".equals(v.verdict)) emitError("index_" + v.reason);
                return;
            }
            Entry e = v.entry;
            byte[] rawManifest = BundleNet.get(
                    DebugSeam.releasesBase() + e.manifestPath, BundleManager.MANIFEST_ENVELOPE_CAP, 3);
            BundleManager.Manifest mf = BundleManager.verifyManifest(rawManifest, mgr.keys,
                    mgr.shell, e);                      // signed manifest is checked before the zip download
            // Space is checked against both the zip size and the manifest's total, before any zip
            // bytes are fetched.
            if (!mgr.hasSpaceFor(e.zipBytes, mf.totalBytes)) {
                dlState = "failed";
                mgr.recordError("download_disk_space");
                emitError("disk_space");
                return;
            }
            File dl = mgr.downloadFile(e.bundleId);
            int corrupt = 0;
            // Each pass fetches or resumes the zip and tries to stage it. A corrupt-download
            // refusal deletes the file and restarts with backoff 1, then 2. The third corrupt
            // refusal is rethrown, giving three staging attempts in all.
            for (;;) {
                fetchResumable(DebugSeam.releasesBase() + e.zipPath, dl, e.zipBytes);
                dlState = "verifying";
                try {
                    mgr.stage(e, rawManifest, dl);
                    break;
                } catch (Refusal r) {
                    if (!BundleManager.isCorruptDownload(r.code)
                            || corrupt >= CORRUPT_RETRIES) {
                        dl.delete();                    // give up after the allowed restarts
                        throw r;
                    }
                    dl.delete();                        // fresh full pass, knowingly re-downloading
                    dlState = "downloading";
                    BundleNet.sleepBackoff(++corrupt);
                }
            }
            // The zip is no longer needed once stage() has accepted it.
            dl.delete();
            mgr.cleanup(null);
            dlState = "staged";
            JSObject p = new JSObject();
            p.put("bundle_id", e.bundleId);
            p.put("seq", e.bundleSeq);
            // The true flag keeps the event for listeners that register after it fires, so a
            // late-attaching page still sees the staged bundle.
            notifyListeners("bundleStaged", p, true);
            return;
        } catch (Refusal r) {
            code = r.code;
            if (code == null) return;
        } catch (IOException e) {
            // I/O failures are classed as disk_space when the manager recognises a full disk,
            // otherwise as network.
            code = BundleManager.isDiskFull(e) ? "disk_space" : "network";
        } catch (RuntimeException re) {
            // keep dlState from staying stuck on an internal error
            dlState = "failed";
            if (mgr != null) mgr.recordError("download_internal");
            emitError("internal");
            return;
        }
        // Shared failure path for refusals and I/O errors: "network" is recorded as
        // "download_network" and emitted as plain "network".
        dlState = "failed";
        if (mgr != null) mgr.recordError("download_" + code);
        emitError(code);
    }

    // ── single-stream resumable fetch (ranged, Content-Range checked) ──────
    private void fetchResumable(String url, File dl, long total) throws IOException, Refusal {
        File parent = dl.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("mkdirs dl/");
        dlTotal = total;
        IOException last = null;
        // Attempt 0 starts immediately, and attempts 1 to 5 first sleep sleepBackoff(attempt).
        // Each attempt resumes from whatever the file on disk already holds.
        for (int attempt = 0; attempt < MAX_TRIES; attempt++) {
            if (attempt > 0) BundleNet.sleepBackoff(attempt);
            try {
                long have = dl.isFile() ? dl.length() : 0;
                // A partial larger than the signed size cannot be a valid prefix, so it is
                // discarded and fetched from zero.
                if (have > total) { dl.delete(); have = 0; }
                if (have == total) return;              // complete partial: stage() decides good/bad
                HttpURLConnection c = BundleNet.open(url);
                boolean resume = have > 0;
                if (resume) c.setRequestProperty("Range", "bytes=" + have + "-");
                int code = c.getResponseCode();
                boolean append;
                // Appends only on a 206 whose Content-Range starts at the partial's length. With
                // 1000 bytes on disk the header must begin "bytes 1000-". A missing header becomes
                // the string "null", fails the test and lands in the error branch.
                if (code == 206 && resume
                        && String.valueOf(c.getHeaderField("Content-Range"))
                        .startsWith("bytes " + have + "-")) {
                    append = true;                      // server continues exactly at the partial's end
                } else if (code == 200) {
                    have = 0;                           // server ignored Range: fresh full pass
                    append = false;
                } else {
                    c.disconnect();
                    throw new IOException("http " + code);
                }
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(dl, append)) {
                    byte[] buf = new byte[64 * 1024];
                    // Counting starts from the bytes already on disk, so progress and the size
                    // limit cover the whole file.
                    long written = have;
                    dlBytes = written;
                    while (true) {
                        while (syncBusy) BundleNet.sleepQuietly(1000);   // pause while sync is busy
                        int n = in.read(buf);
                        if (n < 0) break;
                        written += n;
                        // Checked before writing, so the file on disk never grows past the signed
                        // size.
                        if (written > total) throw new Refusal("oversize",
                                "zip larger than signed size");
                        out.write(buf, 0, n);
                        dlBytes = written;
                        emitProgress(written, total);
                    }
                    // Forces the written bytes to storage before the length check, so a later
                    // attempt resumes from data that is really there.
                    out.getFD().sync();
                } finally {
                    c.disconnect();
                }
                if (dl.length() == total) return;
                // A stream that ended early is retried, and the next attempt sends a Range from
                // the new length.
                throw new IOException("short read");
            } catch (IOException e) {
                last = e;                               // next attempt resumes from the file on disk
            }
        }
        // After the last attempt, the most recent I/O error is what the caller sees.
        if (last != null) throw last;
        throw new IOException("download failed");
    }

    private void emitProgress(long bytes, long total) {
        long now = System.currentTimeMillis();
        // Throttles events to one per 500 ms but always sends the final byte count. With the last
        // event at t=1000, a chunk at t=1300 is skipped and one at t=1600 is sent.
        if (now - lastProgressAt < 500 && bytes != total) return;   // ~every 500 ms
        lastProgressAt = now;
        JSObject p = new JSObject();
        p.put("bytes", bytes);
        p.put("total", total);
        notifyListeners("bundleProgress", p);
    }

    private void emitError(String code) {
        JSObject p = new JSObject();
        p.put("code", code);
        notifyListeners("bundleError", p);
    }

    private boolean isMetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service, or any runtime error below, counts as metered.
            return cm == null || cm.isActiveNetworkMetered();
        } catch (RuntimeException e) {
            return true;
        }
    }

    // ── sync activity pauses the download ───────────────────────────────────
    @PluginMethod
    public void setSyncBusy(PluginCall call) {
        // A missing or null busy value clears the pause. The download loop polls this flag once a
        // second.
        syncBusy = Boolean.TRUE.equals(call.getBoolean("busy", false));
        call.resolve();
    }

    // ── markReady: record readiness and report the bundle id ────────────────
    @PluginMethod
    public void markReady(PluginCall call) {
        io.execute(() -> {
            JSObject o = new JSObject();
            try {
                // Runs on the io executor, so readiness recording is ordered with index checks. A
                // null id is sent as JSON null.
                Object id = BootSlot.markReady();
                o.put("bundle_id", id == null ? JSObject.NULL : id);
                call.resolve(o);
            } catch (IOException e) {
                // Only an IOException from recording readiness rejects, with code BUNDLE_STATE.
                call.reject("could not record readiness", "BUNDLE_STATE");
            }
        });
    }
}
