package com.vallavo.clinic;

import java.io.File;
import java.io.IOException;

/**
 * Path containment for the bundle store and the export folder. Containment is decided on
 * canonical paths, so links and ".." cannot lead a write out of its root.
 */
final class SandboxPaths {
    /** The only directory the Filesystem plugin writes to, under the app cache. */
    static final String EXPORT_DIR = "clinicly-exports";

    private SandboxPaths() {
    }

    /**
     * Maps a Filesystem call's directory and path to a file under cache/clinicly-exports, or null
     * when the directory is not CACHE or the path is not a plain relative path inside that folder.
     */
    static File resolveExport(File cacheDir, String directory, String path) {
        if (cacheDir == null || !"CACHE".equals(directory) || path == null) return null;
        if (!path.startsWith(EXPORT_DIR + "/")) return null;
        String rest = path.substring(EXPORT_DIR.length() + 1);
        if (rest.isEmpty() || rest.indexOf('\\') >= 0 || rest.indexOf('\0') >= 0) return null;
        for (String segment : rest.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return null;
        }
        File target = new File(new File(cacheDir, EXPORT_DIR), rest);
        return isExportTarget(cacheDir, target) ? target : null;
    }

    /** True when target lies strictly inside cache/clinicly-exports once links are resolved. */
    static boolean isExportTarget(File cacheDir, File target) {
        return isContained(new File(cacheDir, EXPORT_DIR), target);
    }

    /** True when target's canonical path lies strictly below root's canonical path. */
    static boolean isContained(File root, File target) {
        try {
            String r = root.getCanonicalPath();
            String t = target.getCanonicalPath();
            return t.startsWith(r.endsWith(File.separator) ? r : r + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** True for a directory that is not itself reached through a symbolic link. */
    static boolean isRealDirectory(File dir) {
        try {
            if (!dir.isDirectory()) return false;
            File abs = dir.getAbsoluteFile();
            File parent = abs.getParentFile();
            File expected = parent == null ? abs : new File(parent.getCanonicalFile(), abs.getName());
            return expected.getPath().equals(abs.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }
}
