/*
 * Holds this build's fixed flavour values: the debug seam is absent, there is one releases base
 * URL, the key list comes from ShellPolicy, and cleartext is refused.
 */
package com.vallavo.clinic;

import android.content.Context;

/**
 * Values that differ between build flavours; this build carries the release
 * values and loads nothing.
 */
final class DebugSeam {

    static final boolean PRESENT = false;

    private static final String PUBLIC_BASE =
            "https://clinicly.example/releases/";

    private DebugSeam() {
    }

    static String releasesBase() {
        return PUBLIC_BASE;
    }

    /** Full key list the shell verifies against, in the ShellPolicy format. */
    static String[] keys() {
        return ShellPolicy.BUNDLE_PUBLIC_KEYS_SPKI_B64;
    }

    /** Cleartext traffic is never allowed in this build. */
    static boolean cleartextAllowed() {
        return false;
    }

    /**
     * Takes a context but reads nothing from it, so a call has no effect.
     */
    static void load(Context context) {
    }
}
