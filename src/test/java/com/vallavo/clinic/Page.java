package com.vallavo.clinic;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper that plays the web page: starts the app as a fresh process would, and calls plugin
 * methods through the handles the bridge registered, collecting what the plugins send back.
 */
final class Page {
    /** One answer: ok with data, or an error with its code in data.code. */
    static final class Answer {
        final boolean ok;
        final JSObject data;

        Answer(boolean ok, JSObject data) {
            this.ok = ok;
            this.data = data;
        }

        String get(String key) {
            return data.optString(key, null);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private final MessageHandler handler;
    private final java.util.Map<String, LinkedBlockingQueue<Answer>> byCallback = new java.util.concurrent.ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    @SuppressWarnings("unchecked")
    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.bridge = activity.getBridge();
        this.handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                PluginResult r = error != null ? error : ok;
                JSObject data;
                try {
                    data = r == null ? new JSObject() : new JSObject(r.toString());
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
                queue(call.getCallbackId()).add(new Answer(error == null, data));
            }
        };
    }

    /** Starts MainActivity in what counts as a new process: BootSlot decides afresh. */
    static Page start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        for (String f : new String[] {"decided", "manager", "guard", "runningBundleId", "servedDir",
                "ready", "bootReason", "client", "bridgeRef"}) {
            set(BootSlot.class, f, f.equals("bootReason") ? "not_run" : f.equals("decided") || f.equals("ready") ? Boolean.FALSE : null);
        }
        // Each test has a new Application, so BgSync registers its lifecycle callbacks afresh.
        set(BgSync.class, "attached", Boolean.FALSE);
        set(BgSync.class, "resumed", 0);
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private LinkedBlockingQueue<Answer> queue(String callbackId) {
        return byCallback.computeIfAbsent(callbackId, k -> new LinkedBlockingQueue<>());
    }

    /** Calls plugin.method(data) as the bridge does and waits for its first answer. */
    Answer call(String plugin, String method, JSObject data) {
        return next(send(plugin, method, data));
    }

    /** Sends the call and returns its callback id; answers are read with next. */
    String send(String plugin, String method, JSObject data) {
        String id = "cb" + IDS.incrementAndGet();
        try {
            bridge.getPlugin(plugin).invoke(method,
                    new PluginCall(handler, plugin, id, method, data == null ? new JSObject() : data));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Registers a page listener for a plugin event; its events are read with next. */
    String listen(String plugin, String event) {
        JSObject d = new JSObject();
        d.put("eventName", event);
        return send(plugin, "addListener", d);
    }

    /** The next answer on a callback, running the main looper while waiting (30 s at most). */
    Answer next(String callbackId) {
        LinkedBlockingQueue<Answer> q = queue(callbackId);
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Answer a = q.poll(20, TimeUnit.MILLISECONDS);
                if (a != null) return a;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("no answer on " + callbackId);
    }

    static JSObject json(String text) {
        try {
            return new JSObject(text);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
