/*
 * Exposes three calls to the web layer. set checks pending and widget, turns the widget object
 * into JSON text, and parses it with MiniJson and then WidgetModel.parse, so every failure ends in
 * the same WIDGET_REFUSED rejection. After a successful parse it stores the model, notifies
 * BgSync, and reports whether the system restricts background work. clear empties the store and
 * tells BgSync the user signed out, and openAppSettings opens the system page for this app.
 */
package com.vallavo.clinic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

/**
 * JS bridge for the home-screen widget. The only push is {@link #set}:
 * the renderer hands over a fully-built, strictly-validated v1 model,
 * and local alerting (BgSync) is driven from this same push.
 */
@CapacitorPlugin(name = "VallavoWidget")
public class WidgetPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        JSObject widget = call.getObject("widget");
        Integer pending = call.getInt("pending");
        // An absent locked is read as false.
        Boolean locked = call.getBoolean("locked", false);
        // These are the same 0 to 9999 bounds that WidgetModel uses for counts.
        if (widget == null || pending == null || pending < 0 || pending > WidgetModel.MAX_COUNT) {
            call.reject("refused", "WIDGET_REFUSED");
            return;
        }
        WidgetModel model;
        try {
            // Validation runs on MiniJson output, the same parser that WidgetStore.read later
            // applies to the stored copy.
            byte[] json = widget.toString().getBytes(StandardCharsets.UTF_8);
            Object parsed = MiniJson.parse(json);
            model = WidgetModel.parse(MiniJson.obj(parsed, "widget"));
        } catch (Exception e) {
            call.reject("refused", "WIDGET_REFUSED");
            return;
        }
        // Persist the widget model before handing the push to BgSync.
        WidgetStore.write(getContext(), model);
        // Boolean.TRUE.equals treats a null locked as false.
        BgSync.onPush(getContext(), pending, Boolean.TRUE.equals(locked));
        JSObject result = new JSObject();
        result.put("stored", true);
        boolean restricted = false;
        // isBackgroundRestricted is only available from API 28, so older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager am =
                    (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            restricted = am != null && am.isBackgroundRestricted();
        }
        result.put("backgroundRestricted", restricted);
        result.put("canOpenSettings", true);
        call.resolve(result);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // This app's own details page.
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("unavailable", "SETTINGS_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // The store is cleared first, which refreshes the widgets into the signed-out view, and
        // only then is BgSync told.
        WidgetStore.clear(getContext());
        BgSync.onSignedOut(getContext());
        call.resolve();
    }
}
