/*
 * Takes the CapacitorHttp plugin name and answers all six request methods with a rejection
 * carrying HTTP_LOCKED, so no native request is made for the page.
 */
package com.vallavo.clinic;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Replaces the CapacitorHttp plugin and refuses every call.
 */
@CapacitorPlugin(name = "CapacitorHttp")
public class LockedCapacitorHttpPlugin extends Plugin {

    /**
     * Same wording as the other locked plugins; the HTTP_LOCKED code is what sets this refusal
     * apart.
     */
    static final String REFUSAL =
            "disabled in the Clinicly shell (1.6.52 L1)";

    @PluginMethod
    public void request(PluginCall call) {
        call.reject(REFUSAL, "HTTP_LOCKED");
    }

    @PluginMethod
    public void get(PluginCall call) {
        call.reject(REFUSAL, "HTTP_LOCKED");
    }

    @PluginMethod
    public void post(PluginCall call) {
        call.reject(REFUSAL, "HTTP_LOCKED");
    }

    @PluginMethod
    public void put(PluginCall call) {
        call.reject(REFUSAL, "HTTP_LOCKED");
    }

    @PluginMethod
    public void patch(PluginCall call) {
        call.reject(REFUSAL, "HTTP_LOCKED");
    }

    @PluginMethod
    public void delete(PluginCall call) {
        call.reject(REFUSAL, "HTTP_LOCKED");
    }
}
