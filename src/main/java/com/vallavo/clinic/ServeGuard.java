package com.vallavo.clinic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks each read from a staged OTA bundle against its signed manifest: only listed files are
 * served, and only when their bytes on disk still hash to the manifest's sha256. The first
 * mismatch marks the guard tampered and is reported once to the listener.
 */
final class ServeGuard {

    /** Told once, with the bundle id and a short reason, when a read finds the bundle changed. */
    interface TamperListener {
        void onTamper(String bundleId, String reason);
    }

    enum Outcome { PASS, REFUSE }

    static final class Result {
        final Outcome outcome;
        /** The checked file's bytes on PASS, null on REFUSE. */
        final byte[] verifiedBytes;

        Result(Outcome outcome, byte[] verifiedBytes) {
            this.outcome = outcome;
            this.verifiedBytes = verifiedBytes;
        }
    }

    private static final Result REFUSED = new Result(Outcome.REFUSE, null);

    private final String bundleId;
    private final File dir;
    private final BundleManager.Manifest manifest;
    private final TamperListener listener;
    private volatile boolean tampered;

    ServeGuard(String bundleId, File dir, BundleManager.Manifest manifest, TamperListener listener) {
        this.bundleId = bundleId;
        this.dir = dir;
        this.manifest = manifest;
        this.listener = listener;
    }

    boolean tampered() {
        return tampered;
    }

    /**
     * path is the request path ("/" is index.html). With html5mode a path that names no file on
     * disk falls back to index.html, as the bridge serves it. Ranged reads are checked the same
     * way; the caller decides whether to use the bytes.
     */
    Result checkRead(String path, boolean html5mode, boolean ranged) {
        if (tampered || path == null) return REFUSED;
        String rel = path.startsWith("/") ? path.substring(1) : path;
        if (rel.isEmpty() || rel.endsWith("/")) rel = rel + "index.html";
        for (String segment : rel.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return REFUSED;
        }
        BundleManager.FileEntry entry = manifest.files.get(rel);
        if (entry == null) {
            if (!html5mode || new File(dir, rel).exists()) return REFUSED;
            entry = manifest.files.get("index.html");
            if (entry == null) return REFUSED;
        }
        File f = new File(dir, entry.path);
        byte[] data;
        try {
            data = read(f, entry.bytes);
        } catch (IOException e) {
            return tamper(entry.path + ": unreadable");
        }
        if (data == null || !BundleManager.hex(BundleManager.sha256(data)).equals(entry.sha256)) {
            return tamper(entry.path + ": changed");
        }
        return new Result(Outcome.PASS, data);
    }

    private Result tamper(String reason) {
        boolean first;
        synchronized (this) {
            first = !tampered;
            tampered = true;
        }
        if (first && listener != null) listener.onTamper(bundleId, reason);
        return REFUSED;
    }

    /** Reads exactly the listed size; null when the file holds more or fewer bytes. */
    private static byte[] read(File f, long size) throws IOException {
        if (!f.isFile() || f.length() != size || size > Integer.MAX_VALUE) return null;
        byte[] data = new byte[(int) size];
        try (InputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) return null;
                off += n;
            }
            if (in.read() >= 0) return null;
        }
        return data;
    }
}
