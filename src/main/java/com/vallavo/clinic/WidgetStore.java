/*
 * Keeps one serialized model under a single key in a private preferences file. write serializes it
 * through toMap and MiniJson.write, commits it, then refreshes the widgets. read parses the stored
 * text through WidgetModel.parse, so a stored copy must pass the same checks as a fresh push.
 */
package com.vallavo.clinic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Single writer for the widget payload, kept in this app's private
 * SharedPreferences. Every write or clear refreshes all widgets.
 */
final class WidgetStore {

    static final String PREFS = "snk_widget";
    private static final String KEY = "m";
    private static final String TAG = "VallavoWidget";

    private WidgetStore() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Null when absent or unreadable — the widget renders signed-out. */
    static WidgetModel read(Context c) {
        String s = prefs(c).getString(KEY, null);
        if (s == null) return null;
        try {
            Object o = MiniJson.parse(s.getBytes(StandardCharsets.UTF_8));
            // A parse or validation failure, Refused included, falls into the catch and yields
            // null.
            return WidgetModel.parse(MiniJson.obj(o, "widget"));
        } catch (Exception e) {
            return null;
        }
    }

    static void write(Context c, WidgetModel m) {
        // A null model means the same as clear.
        if (m == null) {
            clear(c);
            return;
        }
        // commit, not apply: readers load from disk right after this.
        prefs(c).edit().putString(KEY, MiniJson.write(m.toMap())).commit();
        // The refresh comes after the commit, so providers that call read see the new value.
        VallavoWidgetProvider.refreshAll(c);
    }

    static void clear(Context c) {
        // clear() removes every key in this preferences file, not just KEY.
        prefs(c).edit().clear().commit();
        Log.i(TAG, "widget store cleared");
        VallavoWidgetProvider.refreshAll(c);
    }
}
