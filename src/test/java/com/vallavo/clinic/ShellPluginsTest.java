/*
 * Checks the shell's restricted plugins through Page. Filesystem may only write or append base64
 * data under clinicly-exports in the cache directory, and its other methods are refused. Cookies,
 * HTTP, Preferences and WebView base-path calls all fail with their own locked codes. Removing a
 * locked plugin from the bridge makes BootSlot lock the shell, so the app page is answered with
 * 503.
 */
package com.vallavo.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Jobs 10 and 11: the export-only Filesystem and the locked plugins. */
@RunWith(RobolectricTestRunner.class)
public class ShellPluginsTest {

    /**
     * Builds writeFile arguments with the text as base64; NO_WRAP keeps the encoded data on one
     * line.
     */
    static JSObject write(String directory, String path, String text) {
        JSObject d = new JSObject();
        d.put("directory", directory);
        d.put("path", path);
        d.put("data", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return d;
    }

    @Test
    public void filesystemWritesAndAppendsOnlyExports() throws Exception {
        Page page = Page.start();
        File exports = new File(page.activity.getCacheDir(), "clinicly-exports");

        // Without recursive, writing into a subfolder that does not exist yet fails with
        // FILESYSTEM_ERROR, not FILESYSTEM_LOCKED.
        JSObject first = write("CACHE", "clinicly-exports/2026/report.csv", "a,b\n");
        assertEquals("FILESYSTEM_ERROR", page.call("Filesystem", "writeFile", first).get("code"));
        first.put("recursive", true);
        Page.Answer w = page.call("Filesystem", "writeFile", first);
        assertTrue(w.data.toString(), w.ok);
        File report = new File(exports, "2026/report.csv");
        // The answer's uri is the file URI of the report inside the export folder.
        assertEquals(android.net.Uri.fromFile(report).toString(), w.get("uri"));
        assertTrue(page.call("Filesystem", "appendFile", write("CACHE", "clinicly-exports/2026/report.csv", "1,2\n")).ok);
        assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));

        JSObject text = write("CACHE", "clinicly-exports/x.txt", "x");
        text.put("encoding", "utf8");
        // Refused cases, in order: the wrong directory, a path outside the export folder, a ".."
        // escape, the export folder itself, and a utf8 text encoding.
        JSObject[] refused = {
                write("DOCUMENTS", "clinicly-exports/x.txt", "x"),
                write("CACHE", "x.txt", "x"),
                write("CACHE", "clinicly-exports/../x.txt", "x"),
                write("CACHE", "clinicly-exports/", "x"),
                text,
        };
        for (JSObject r : refused) {
            assertEquals(r.toString(), "FILESYSTEM_LOCKED", page.call("Filesystem", "writeFile", r).get("code"));
        }
        // A link inside the export folder cannot lead a write out of it.
        Files.createSymbolicLink(new File(exports, "out").toPath(), page.activity.getFilesDir().toPath());
        assertEquals("FILESYSTEM_LOCKED",
                page.call("Filesystem", "writeFile", write("CACHE", "clinicly-exports/out/x.txt", "x")).get("code"));
        // The path is allowed, but the data is expected to fail with FILESYSTEM_ERROR rather than
        // FILESYSTEM_LOCKED.
        JSObject notBase64 = write("CACHE", "clinicly-exports/y.bin", "");
        notBase64.put("data", "QUJD=A");
        assertEquals("FILESYSTEM_ERROR", page.call("Filesystem", "writeFile", notBase64).get("code"));
        // Every Filesystem method other than writeFile and appendFile is locked, even for the file
        // that was just written.
        for (String m : new String[] {"readFile", "deleteFile", "readdir", "stat", "getUri", "downloadFile"}) {
            assertEquals(m, "FILESYSTEM_LOCKED", page.call("Filesystem", m, write("CACHE", "clinicly-exports/2026/report.csv", "")).get("code"));
        }
    }

    @Test
    public void lockedPluginsRefuseEveryCall() {
        Page page = Page.start();
        // Each row holds the plugin name, its expected error code, and then the methods to call;
        // the inner loop starts at index 2.
        String[][] calls = {
                {"CapacitorCookies", "COOKIES_LOCKED", "getCookies", "setCookie", "clearAllCookies"},
                {"CapacitorHttp", "HTTP_LOCKED", "request", "get", "post"},
                {"Preferences", "PREFERENCES_LOCKED", "get", "set", "migrate"},
                {"WebView", "WEBVIEW_LOCKED", "setServerBasePath", "getServerBasePath", "persistServerBasePath"},
        };
        for (String[] plugin : calls) {
            for (int i = 2; i < plugin.length; i++) {
                Page.Answer a = page.call(plugin[0], plugin[i], null);
                assertFalse(a.ok);
                assertEquals(plugin[0] + "." + plugin[i], plugin[1], a.get("code"));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMissingLockedPluginLocksTheShellOut() throws Exception {
        Page page = Page.start();
        // The bridge keeps its plugin handles in a private map; the test reaches it through
        // reflection so it can remove one.
        Field plugins = page.bridge.getClass().getDeclaredField("plugins");
        plugins.setAccessible(true);
        PluginHandle removed = ((Map<String, PluginHandle>) plugins.get(page.bridge)).remove("Preferences");
        assertEquals(LockedPreferencesPlugin.class, removed.getPluginClass());

        // Running the after-bridge step again finds Preferences missing and records
        // lockdown_failed.
        BootSlot.afterBridge(page.bridge);
        assertEquals("lockdown_failed", BootSlot.bootReason());
        WebResourceResponse r = BundleJobsTest.get(page, "/index.html", true);
        // In lockdown, even the app's index page is answered with 503.
        assertEquals(503, r.getStatusCode());
    }
}
