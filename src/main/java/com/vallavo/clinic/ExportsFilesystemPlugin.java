/*
 * Takes the Filesystem plugin name, so page calls to that name reach it. writeFile and appendFile
 * resolve the target through SandboxPaths against the cache directory and check their arguments on
 * the calling thread. They then decode and write on one background executor, re-checking the
 * target after any directory creation. Every other method rejects with the same refusal and the
 * FILESYSTEM_LOCKED code.
 */
package com.vallavo.clinic;

import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the Filesystem plugin that only allows base64 writes and
 * appends to export targets in the cache directory, and refuses every other
 * method.
 */
@CapacitorPlugin(name = "Filesystem")
public class ExportsFilesystemPlugin extends Plugin {

    /**
     * Message for every refusal about where a write may go, always sent with the FILESYSTEM_LOCKED
     * code.
     */
    static final String REFUSAL =
            "only CACHE/clinicly-exports writes are allowed in the Clinicly shell (1.6.52 L1)";

    // Writes run in order on a single background thread.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void writeFile(PluginCall call) {
        write(call, false);
    }

    @PluginMethod
    public void appendFile(PluginCall call) {
        write(call, true);
    }

    private void write(PluginCall call, boolean append) {
        // resolveExport returns null when the directory and path do not name an export target, and
        // that is reported as a refusal rather than an error.
        File target = SandboxPaths.resolveExport(getContext().getCacheDir(),
                call.getString("directory"), call.getString("path"));
        String data = call.getString("data");
        if (target == null || data == null) {
            call.reject(REFUSAL, "FILESYSTEM_LOCKED");
            return;
        }
        // Any encoding value is rejected; with no encoding the data is decoded as base64 below.
        if (call.getString("encoding") != null) {
            // Only base64 payloads are accepted.
            call.reject("only base64 data is supported", "FILESYSTEM_LOCKED");
            return;
        }
        // getBoolean may return null, and comparing against TRUE treats null as false.
        boolean recursive = Boolean.TRUE.equals(call.getBoolean("recursive", false));

        // The call is resolved or rejected inside this task, after the plugin method has already
        // returned.
        io.execute(() -> {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which is
                // caught below and reported as invalid data.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                File parent = target.getParentFile();
                // writeFile without recursive fails on a missing parent; with recursive it creates
                // the parent.
                if (parent != null && !parent.isDirectory()) {
                    // appendFile always creates a missing parent directory.
                    if (!recursive && !append) throw new IOException("parent directory missing");
                    // mkdirs returns false if the folder appeared in the meantime, so isDirectory
                    // is checked again before failing.
                    if (!parent.mkdirs() && !parent.isDirectory()) throw new IOException("mkdirs failed");
                }
                // Checked after mkdirs, so the target is confirmed against the cache directory
                // once any new folders exist.
                if (!SandboxPaths.isExportTarget(getContext().getCacheDir(), target)) {
                    call.reject(REFUSAL, "FILESYSTEM_LOCKED");
                    return;
                }
                // With append false an existing file is truncated; with true the bytes go to its
                // end, and a missing file is created.
                try (FileOutputStream out = new FileOutputStream(target, append)) {
                    out.write(bytes);
                }
                // Only writeFile resolves with the file URI; appendFile resolves with no data.
                if (append) {
                    call.resolve();
                } else {
                    JSObject result = new JSObject();
                    result.put("uri", Uri.fromFile(target).toString());
                    call.resolve(result);
                }
            } catch (IllegalArgumentException badBase64) {
                call.reject("invalid base64 data", "FILESYSTEM_ERROR");
            } catch (IOException writeFailed) {
                // Write and directory failures share one generic message.
                call.reject("could not write the file", "FILESYSTEM_ERROR");
            }
        });
    }

    // Every other Filesystem method is refused.
    @PluginMethod
    public void readFile(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void readFileInChunks(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void deleteFile(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void mkdir(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void rmdir(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void readdir(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void getUri(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void stat(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void rename(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void copy(PluginCall call) {
        refuse(call);
    }

    @PluginMethod
    public void downloadFile(PluginCall call) {
        refuse(call);
    }

    /**
     * Uses the write refusal text, so every disallowed method reads the same to the page.
     */
    private static void refuse(PluginCall call) {
        call.reject(REFUSAL, "FILESYSTEM_LOCKED");
    }
}
