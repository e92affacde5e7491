/*
 * Drives the over-the-air bundle plugin end to end against a local ReleaseServer that serves
 * signed indexes, manifests and zips from a temporary folder. Each test publishes releases, calls
 * VallavoBundle through Page, then calls Page.start again to act as a new process and checks which
 * bundle BootSlot boots. The server and the indexSeq counter are static, so they are shared by
 * every test in the class. Some steps rewrite files on the server or in the served bundle folder
 * to check that tampering is refused.
 */
package com.vallavo.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import releases.ReleaseServer;

/** Jobs 2 to 5 and 12: check, download, getState and markReady against the stand-in releases origin. */
@RunWith(RobolectricTestRunner.class)
public class BundleJobsTest {
    static ReleaseServer server;
    /**
     * Only ever incremented by release(), so each newly built release carries a higher index
     * sequence than any published before it in this class. For example, the first call gives 11
     * and the next gives 12, which keeps the plugin's index rollback check from refusing fresh
     * publications.
     */
    static long indexSeq = 10;

    @Before
    public void serve() throws Exception {
        // @Before runs for each test, but the server is static, so it is created only when none
        // exists yet.
        if (server == null) server = ReleaseServer.start(Files.createTempDirectory("releases").toFile());
    }

    @AfterClass
    public static void stop() {
        // The null check covers a run in which no test reached @Before.
        if (server != null) server.close();
    }

    /**
     * Sets only the index sequence and two files. The bundle id and bundle sequence keep the
     * Release defaults, which the tests expect to be 1.0.0-b2 with sequence 2.
     */
    static ReleaseServer.Release release() {
        ReleaseServer.Release r = new ReleaseServer.Release();
        r.indexSeq = ++indexSeq;
        r.files.put("index.html", "<!doctype html><title>ota</title><p>ota bundle".getBytes(StandardCharsets.UTF_8));
        r.files.put("js/app.js", "console.log('ota')".getBytes(StandardCharsets.UTF_8));
        return r;
    }

    @Test
    public void checkReportsAvailableDisabledAndRefused() throws Exception {
        Page page = Page.start();
        server.publish(release());
        Page.Answer a = page.call("VallavoBundle", "check", null);
        // Passing the whole answer as the message shows the full reply when the status differs.
        assertEquals(a.data.toString(), "available", a.get("status"));
        assertEquals("1.0.0-b2", a.get("bundle_id"));

        ReleaseServer.Release off = release();
        // With OTA turned off in the signed index, check reports disabled rather than available.
        off.otaDisabled = true;
        server.publish(off);
        assertEquals("disabled", page.call("VallavoBundle", "check", null).get("status"));

        // An index whose payload was changed after signing is refused.
        server.publish(release());
        // The signed index on the server's disk is edited in place, so the next check fetches the
        // altered bytes.
        File index = new File(server.root(), "bundles/index.signed.json");
        String env = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        Map<String, Object> m = MiniJson.obj(MiniJson.parse(env.getBytes(StandardCharsets.UTF_8)), "env");
        // The base64 payload is decoded, its bundle_seq is changed from 2 to 3, and it is encoded
        // again without being re-signed, so the signature no longer matches the payload.
        String payload = new String(java.util.Base64.getDecoder().decode((String) m.get("payload")), StandardCharsets.UTF_8)
                .replace("\"bundle_seq\":2", "\"bundle_seq\":3");
        m.put("payload", java.util.Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
        Files.write(index.toPath(), MiniJson.write(m).getBytes(StandardCharsets.UTF_8));
        Page.Answer bad = page.call("VallavoBundle", "check", null);
        assertEquals("refused", bad.get("status"));
        assertEquals("bad_signature", bad.get("reason"));
    }

    @Test
    public void downloadStagesBootsGuardsAndPromotes() throws Exception {
        Page page = Page.start();
        ReleaseServer.Release r = release();
        server.publish(r);
        // A partial download left from an earlier run is resumed with a Range request.
        byte[] zip = Files.readAllBytes(new File(server.root(), "bundles/1.0.0-b2/bundle.zip").toPath());
        // The manager's download file for this bundle id is where an interrupted download would
        // have left its bytes.
        File partial = BootSlot.manager().downloadFile("1.0.0-b2");
        partial.getParentFile().mkdirs();
        // The first 100 bytes of the real zip make the partial file, so the resumed request must
        // start at byte 100.
        Files.write(partial.toPath(), java.util.Arrays.copyOf(zip, 100));
        // The listener is registered before download starts, so the bundleStaged event cannot be
        // missed.
        String staged = page.listen("VallavoBundle", "bundleStaged");
        // download answers at once with started; the staging result arrives later as an event.
        assertTrue(page.call("VallavoBundle", "download", null).data.getBoolean("started"));
        assertEquals("1.0.0-b2", page.next(staged).get("bundle_id"));
        // The server's request log shows that the download asked for the remaining bytes only.
        assertTrue(server.requests.contains("GET bundles/1.0.0-b2/bundle.zip bytes=100-"));
        JSObject pending = page.call("VallavoBundle", "getState", null).data.getJSObject("pending");
        assertEquals("1.0.0-b2", pending.getString("bundle_id"));

        // The next start boots the staged bundle and serves its files through the guard.
        Page ota = Page.start();
        assertEquals("1.0.0-b2", BootSlot.runningBundleId());
        WebResourceResponse ok = get(ota, "/index.html", true);
        assertEquals(200, ok.getStatusCode());
        assertNotNull(ok.getResponseHeaders().get("Content-Security-Policy"));
        // A file that is not listed in the bundle is answered with 404, and a Capacitor
        // file-access path is answered with 403.
        assertEquals(404, get(ota, "/unlisted.js", false).getStatusCode());
        assertEquals(403, get(ota, "/_capacitor_file_/data/x", false).getStatusCode());

        // markReady moves the pending bundle to active, as the getState call just below shows.
        Page.Answer ready = ota.call("VallavoBundle", "markReady", null);
        assertTrue(ready.ok);
        JSObject active = ota.call("VallavoBundle", "getState", null).data.getJSObject("active");
        assertEquals("1.0.0-b2", active.getString("bundle_id"));

        // A file changed on disk is refused as tamper and the shell drops back to the baked bundle.
        File served = new File(BootSlot.serverPath().getPath());
        // Writing to the served copy of app.js makes its contents differ from what was staged.
        Files.write(new File(served, "js/app.js").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals(404, get(ota, "/js/app.js", false).getStatusCode());
        // Running the main looper lets the work posted after the refusal complete before the
        // running bundle is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // A null running bundle id means the shell is back on the baked bundle.
        assertNull(BootSlot.runningBundleId());
    }

    @Test
    public void bundleThatNeverReportsReadyFallsBack() throws Exception {
        Page page = Page.start();
        ReleaseServer.Release r = release();
        // Overrides the default id and sequence; stage checks that the staged event carries this
        // id.
        r.bundleId = "1.0.0-b3";
        r.bundleSeq = 3;
        stage(page, r);
        // Each loop pass is a new process start without markReady, and every one still boots the
        // staged bundle until the limit is used up.
        for (int boot = 0; boot < BundleManager.MAX_BOOTS_WITHOUT_READY; boot++) {
            Page.start();
            assertEquals("1.0.0-b3", BootSlot.runningBundleId());
        }
        // No markReady in either boot: the following start does not serve it again.
        Page.start();
        assertFalse("1.0.0-b3".equals(BootSlot.runningBundleId()));
    }

    @Test
    public void staleIndexesAreRefusedDownloadsPauseOrFailAndRevokedBundlesAreEvicted() throws Exception {
        Page page = Page.start();
        ReleaseServer.Release expired = release();
        // expiresAt is in seconds and set 60 seconds in the past, so check refuses the index as
        // expired.
        expired.expiresAt = System.currentTimeMillis() / 1000L - 60;
        server.publish(expired);
        assertEquals("expired", page.call("VallavoBundle", "check", null).get("reason"));
        server.publish(release());
        assertEquals("available", page.call("VallavoBundle", "check", null).get("status"));
        ReleaseServer.Release older = release();
        // release() has just raised the counter once more, so this index ends up two below the one
        // accepted at the previous check. For example, if that index was 20, this one gets 21 - 3
        // = 18, and check refuses it as index_rollback.
        older.indexSeq = indexSeq - 3;
        server.publish(older);
        assertEquals("index_rollback", page.call("VallavoBundle", "check", null).get("reason"));

        // A manifest that does not match its signature ends the download with bundleError.
        server.publish(release());
        File manifest = new File(server.root(), "bundles/1.0.0-b2/manifest.signed.json");
        Files.write(manifest.toPath(), new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8)
                .replace("\"payload\":\"", "\"payload\":\"IA").getBytes(StandardCharsets.UTF_8));
        String error = page.listen("VallavoBundle", "bundleError");
        page.call("VallavoBundle", "download", null);
        assertNotNull(page.next(error).get("code"));

        // While the page syncs, the download waits; then it reports progress and stages.
        server.publish(release());
        JSObject busy = new JSObject();
        busy.put("busy", true);
        // With sync marked busy, a started download must not fetch any bytes.
        page.call("VallavoBundle", "setSyncBusy", busy);
        String progress = page.listen("VallavoBundle", "bundleProgress");
        String staged = page.listen("VallavoBundle", "bundleStaged");
        page.call("VallavoBundle", "download", null);
        // After a real-time wait of 1.5 seconds, getState still shows the download as downloading
        // with 0 bytes.
        Thread.sleep(1500);
        JSObject dl = page.call("VallavoBundle", "getState", null).data.getJSObject("download");
        assertEquals("downloading", dl.getString("state"));
        assertEquals(0, dl.getLong("bytes"));
        busy.put("busy", false);
        page.call("VallavoBundle", "setSyncBusy", busy);
        Page.Answer p = page.next(progress);
        // The first progress event read after the busy flag is cleared reports bytes equal to
        // total.
        assertEquals(p.get("total"), p.get("bytes"));
        assertEquals("1.0.0-b2", page.next(staged).get("bundle_id"));

        Page ota = Page.start();
        assertEquals("1.0.0-b2", BootSlot.runningBundleId());
        assertTrue(ota.call("VallavoBundle", "markReady", null).ok);
        // With the staged bundle running and ready, checking the same index reports up_to_date.
        assertEquals("up_to_date", ota.call("VallavoBundle", "check", null).get("status"));
        ReleaseServer.Release revoking = release();
        revoking.revoked.add("1.0.0-b2");
        server.publish(revoking);
        // This check fetches the index that revokes the running bundle, so the next start boots
        // the baked bundle, as the null id shows.
        ota.call("VallavoBundle", "check", null);
        Page.start();
        assertNull(BootSlot.runningBundleId());
    }

    @Test
    public void backgroundDrainServesTheBundleAndEndsOnTamper() throws Exception {
        Page page = Page.start();
        ReleaseServer.Release r = release();
        r.bundleId = "1.0.0-b4";
        r.bundleSeq = 4;
        // The page served for the background drain reports its result through a window field that
        // the test later reads from the response body.
        r.files.put("bgsync.html", "<script>window.__snkBgResult={v:1,stop:'',left:0}</script>".getBytes(StandardCharsets.UTF_8));
        stage(page, r);

        Page ota = BgSyncJobTest.signedIn();
        assertEquals("1.0.0-b4", BootSlot.runningBundleId());
        assertTrue(ota.call("VallavoBundle", "markReady", null).ok);
        // The activity is paused and stopped, so the drain runs in the job's own WebView and not
        // on the foreground page.
        ota.controller.pause().stop();
        BgSyncJob job = org.robolectric.Robolectric.buildService(BgSyncJob.class).create().get();
        android.webkit.WebView web = BgSyncJobTest.startDrain(job);
        WebResourceResponse drain = BgSyncJobTest.get(web, "https://localhost/bgsync", true);
        // A main-frame request for /bgsync is answered from the running bundle's bgsync.html.
        assertTrue(new String(drain.getData().readAllBytes(), StandardCharsets.UTF_8).contains("left:0"));

        File served = new File(BootSlot.serverPath().getPath());
        Files.write(new File(served, "bgsync.html").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // After bgsync.html is changed on disk, the same request is refused with 404.
        assertEquals(404, BgSyncJobTest.get(web, "https://localhost/bgsync", true).getStatusCode());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the main looper has run, the job has finished, and BgSync has recorded a last
        // result starting with RETRY:no_answer.
        assertTrue(org.robolectric.Shadows.shadowOf(job).getIsJobFinished());
        assertTrue(BgSync.prefs(ota.activity).getString("last", "").startsWith("RETRY:no_answer"));
    }

    /** Publishes the release, downloads it from the page and waits until it is staged. */
    static void stage(Page page, ReleaseServer.Release r) throws Exception {
        server.publish(r);
        // The listener is registered before download, so the staged event is queued for next and
        // cannot be lost.
        String staged = page.listen("VallavoBundle", "bundleStaged");
        page.call("VallavoBundle", "download", null);
        assertEquals(r.bundleId, page.next(staged).get("bundle_id"));
    }

    static WebResourceResponse get(Page page, String path, boolean mainFrame) {
        return BgSyncJobTest.get(page.bridge.getWebView(),
                path.startsWith("/") ? "https://localhost" + path : path, mainFrame);
    }
}
