/*
 * Takes the CapacitorCookies plugin name, so page calls to it land here. Each of its five methods
 * rejects with one shared message and the COOKIES_LOCKED code, and none of them touches any cookie
 * store.
 */
package com.vallavo.clinic;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Replaces the CapacitorCookies plugin and refuses every call.
 */
@CapacitorPlugin(name = "CapacitorCookies")
public class LockedCapacitorCookiesPlugin extends Plugin {

    /**
     * Same wording as the other locked plugins; only the error code tells callers which lock
     * refused them.
     */
    static final String REFUSAL =
            "disabled in the Clinicly shell (1.6.52 L1)";

    @PluginMethod
    public void getCookies(PluginCall call) {
        call.reject(REFUSAL, "COOKIES_LOCKED");
    }

    @PluginMethod
    public void setCookie(PluginCall call) {
        call.reject(REFUSAL, "COOKIES_LOCKED");
    }

    @PluginMethod
    public void deleteCookie(PluginCall call) {
        call.reject(REFUSAL, "COOKIES_LOCKED");
    }

    @PluginMethod
    public void clearCookies(PluginCall call) {
        call.reject(REFUSAL, "COOKIES_LOCKED");
    }

    @PluginMethod
    public void clearAllCookies(PluginCall call) {
        call.reject(REFUSAL, "COOKIES_LOCKED");
    }
}
