/*
 * Takes the Preferences plugin name and rejects all eight methods with one message and the
 * PREFERENCES_LOCKED code. Nothing is stored, read, listed or cleared through this name.
 */
package com.vallavo.clinic;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Replaces the Preferences plugin and refuses every call.
 */
@CapacitorPlugin(name = "Preferences")
public class LockedPreferencesPlugin extends Plugin {

    /**
     * Same wording as the other locked plugins; only the code differs.
     */
    static final String REFUSAL =
            "disabled in the Clinicly shell (1.6.52 L1)";

    @PluginMethod
    public void configure(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }

    @PluginMethod
    public void get(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }

    @PluginMethod
    public void set(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }

    @PluginMethod
    public void remove(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }

    @PluginMethod
    public void keys(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }

    @PluginMethod
    public void clear(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }

    /**
     * The migration methods are refused too, so no migration runs through this name.
     */
    @PluginMethod
    public void migrate(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }

    @PluginMethod
    public void removeOld(PluginCall call) {
        call.reject(REFUSAL, "PREFERENCES_LOCKED");
    }
}
