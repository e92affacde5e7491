/*
 * Robolectric tests that call the VallavoWidget plugin methods set, clear and openAppSettings
 * through Page, then check the stored WidgetModel, the views of an installed widget and the BgSync
 * job. The first test is one sequence in which each call relies on state left by the one before: a
 * stored model, a scheduled job, the signed-in flag. The second sends payloads and stored texts
 * that each differ from a valid model in one spot, and expects refusal and nothing stored. The
 * third renders a parsed model at chosen times around STALE_MS, SKEW_MS and the local day
 * boundary, then inflates the provider's RemoteViews.
 */
package com.vallavo.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;


import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 6 to 8: VallavoWidget.set, clear and openAppSettings, and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /** 2026-01-01 12:00 in Asia/Baghdad. */
    static final long NOON = 1_767_258_000_000L;

    /**
     * Parses the text from modelText into the JSObject that set expects under "widget".
     */
    static JSObject model(long asOfMs, String day, String lang) {
        return Page.json(modelText(asOfMs, day, lang));
    }

    /**
     * Built by concatenation so that the tests can alter one field with String.replace. Each
     * search string must appear exactly once in this text. lang and day are inserted unescaped, so
     * they must not contain quotes.
     */
    static String modelText(long asOfMs, String day, String lang) {
        return ("{\"v\":1,\"seat\":\"0123456789abcdef\",\"lang\":\"" + lang + "\",\"today\":5,"
                + "\"next\":\"10:15\",\"pending\":2,\"attention\":0,\"asOf\":\"09:30\",\"asOfMs\":" + asOfMs
                + ",\"day\":\"" + day + "\",\"tz\":\"Asia/Baghdad\"}");
    }

    /**
     * Builds the argument object for set: the widget model, plus the queued count that decides
     * whether the BgSync job is armed.
     */
    static JSObject push(JSObject widget, int pending) {
        JSObject d = new JSObject();
        d.put("widget", widget);
        d.put("pending", pending);
        return d;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void setStoresRefreshesAndArmsThenClearSignsOut() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Without an installed widget instance, getViewFor would have nothing to return after set
        // refreshes the widget.
        int id = widgets.createWidget(VallavoWidgetProvider.class, R.layout.vallavo_widget);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Page page = Page.start();

        // Uses the wall clock rather than NOON, with the day key taken from it in the model's time
        // zone, so the expected fresh footer "Updated 09:30" holds and the widget does not show
        // the stale or new-day text.
        long now = System.currentTimeMillis();
        Page.Answer a = page.call("VallavoWidget", "set",
                push(model(now, WidgetModel.dayKey(now, "Asia/Baghdad"), "en"), 2));
        assertTrue(a.data.toString(), a.ok);
        assertEquals("true", a.get("stored"));
        assertEquals(5, WidgetStore.read(app).today);
        View shown = widgets.getViewFor(id);
        assertEquals("5", text(shown, R.id.widget_today_value));
        assertEquals("Updated 09:30", text(shown, R.id.widget_footer));
        // A pending count of 2 is expected to schedule the sync job.
        assertNotNull(jobs.getPendingJob(BgSync.JOB_ID));

        // Nothing queued cancels the job.
        page.call("VallavoWidget", "set", push(model(now, WidgetModel.dayKey(now, "Asia/Baghdad"), "en"), 0));
        assertNull(jobs.getPendingJob(BgSync.JOB_ID));

        // Re-arms the job with 3 pending so that the clear below has a scheduled job to cancel.
        page.call("VallavoWidget", "set", push(model(now, WidgetModel.dayKey(now, "Asia/Baghdad"), "en"), 3));
        assertTrue(page.call("VallavoWidget", "clear", null).ok);
        assertNull(WidgetStore.read(app));
        assertEquals("Sign in from the app", text(widgets.getViewFor(id), R.id.widget_footer));
        assertNull(jobs.getPendingJob(BgSync.JOB_ID));
        // The default of true means this passes only if clear wrote signedIn as false explicitly.
        assertFalse(BgSync.prefs(app).getBoolean("signedIn", true));

        assertTrue(page.call("VallavoWidget", "openAppSettings", null).ok);
        // openAppSettings is expected to start the app-details settings screen, with a package:
        // URI naming this app.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.vallavo.clinic", settings.getDataString());
    }

    @Test
    public void badPayloadsAreRefusedAndNothingIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        Page page = Page.start();
        String good = modelText(NOON, "2026-01-01", "en");
        // Each entry changes exactly one field of the valid text: version, language, zone, an
        // out-of-range time, today too large, negative pending, uppercase hex seat, a refused
        // asOfMs, a fractional asOfMs, an impossible month, and an unknown key.
        String[] bad = {
                good.replace("\"v\":1", "\"v\":2"),
                good.replace("\"lang\":\"en\"", "\"lang\":\"fr\""),
                good.replace("\"tz\":\"Asia/Baghdad\"", "\"tz\":\"UTC\""),
                good.replace("\"next\":\"10:15\"", "\"next\":\"24:00\""),
                good.replace("\"today\":5", "\"today\":10000"),
                good.replace("\"pending\":2", "\"pending\":-1"),
                good.replace("\"seat\":\"0123456789abcdef\"", "\"seat\":\"0123456789ABCDEF\""),
                good.replace("\"asOfMs\":" + NOON, "\"asOfMs\":1500000000000"),
                good.replace("\"asOfMs\":" + NOON, "\"asOfMs\":1767258000000.5"),
                good.replace("\"day\":\"2026-01-01\"", "\"day\":\"2026-13-01\""),
                good.replace("{", "{\"extra\":1,"),
        };
        for (String b : bad) {
            Page.Answer a = page.call("VallavoWidget", "set", push(Page.json(b), 1));
            // The payload text is the failure message, so a failing case shows which alteration
            // was accepted.
            assertFalse(b, a.ok);
            assertEquals(b, "WIDGET_REFUSED", a.get("code"));
        }
        // The model is valid here, so the refusal comes only from the outer pending value of
        // 10000.
        assertEquals("WIDGET_REFUSED", page.call("VallavoWidget", "set", push(Page.json(good), 10000)).get("code"));
        // An argument object with no widget key is refused in the same way.
        assertEquals("WIDGET_REFUSED", page.call("VallavoWidget", "set", new JSObject()).get("code"));
        // Robolectric gives each test a fresh application, so null here means none of the refused
        // calls stored a model.
        assertNull(WidgetStore.read(app));
        // The stored copy is read strictly: trailing data, a duplicate key, a bad escape (also one with non-ASCII digits) or a fraction reads as nothing.
        for (String b : new String[] {good + " x", good.replace("{", "{\"v\":1,"), good.replace("09:30", "09\\q30"), good.replace("09:30", "09\\u\u0660\u0660\u0663a30"),
                good.replace("\"today\":5", "\"today\":5.0")}) {
            // Writes straight to the store's key "m", bypassing set's checks. commit is
            // synchronous, so read sees the value at once.
            WidgetStore.prefs(app).edit().putString("m", b).commit();
            assertNull(b, WidgetStore.read(app));
        }
        // The unaltered text reads back, which shows that the nulls above come from the
        // alterations and not from writing directly.
        WidgetStore.prefs(app).edit().putString("m", good).commit();
        assertEquals(5, WidgetStore.read(app).today);

        // A null next and a today of -1 are allowed: they render as None and a dash.
        JSObject unknown = Page.json(good.replace("\"next\":\"10:15\"", "\"next\":null").replace("\"today\":5", "\"today\":-1"));
        assertTrue(page.call("VallavoWidget", "set", push(unknown, 1)).ok);
        WidgetModel m = WidgetStore.read(app);
        assertNull(m.next);
        assertEquals(WidgetModel.DASH, WidgetModel.render(m, NOON, "en").todayValue);
        // next stays null while today becomes valid, so this checks the rendering of next on its
        // own.
        unknown.put("today", 4);
        page.call("VallavoWidget", "set", push(unknown, 1));
        assertEquals("None", WidgetModel.render(WidgetStore.read(app), NOON, "en").nextValue);
    }

    @Test
    public void widgetRendersStaleNewDayAndArabic() throws Exception {
        Object map = MiniJson.parse(modelText(NOON, "2026-01-01", "en").getBytes("UTF-8"));
        WidgetModel m = WidgetModel.parse(MiniJson.obj(map, "widget"));

        // Exactly STALE_MS after asOfMs still counts as fresh; the stale check below shows the
        // limit is strictly greater than.
        WidgetModel.View fresh = WidgetModel.render(m, NOON + WidgetModel.STALE_MS, "en");
        assertFalse(fresh.stale);
        assertEquals("5", fresh.todayValue);
        assertEquals("10:15", fresh.nextValue);
        assertTrue(fresh.showPending);

        WidgetModel.View stale = WidgetModel.render(m, NOON + WidgetModel.STALE_MS + 1, "en");
        assertTrue(stale.stale);
        assertEquals("5", stale.todayValue);
        assertEquals("Stale · updated 09:30", stale.footer);
        // An asOfMs more than SKEW_MS ahead of the render time also counts as stale.
        assertTrue(WidgetModel.render(m, NOON - WidgetModel.SKEW_MS - 1, "en").stale);

        // 00:00 on 2 January in Baghdad is 21:00 UTC on 1 January: the counts belong to yesterday.
        WidgetModel.View newDay = WidgetModel.render(m, NOON + 12 * 3600_000L, "en");
        assertTrue(newDay.newDay);
        // The test expects the new-day state, not staleness, at this offset: today shows the dash
        // and the footer asks for an update.
        assertFalse(newDay.stale);
        assertEquals(WidgetModel.DASH, newDay.todayValue);
        assertEquals("Open the app to update", newDay.footer);

        Object ar = MiniJson.parse(modelText(NOON, "2026-01-01", "ar").getBytes("UTF-8"));
        // Rendered with "en", yet the model's "ar" is expected to win, giving right-to-left layout
        // and an Arabic footer.
        WidgetModel.View arabic = WidgetModel.render(WidgetModel.parse(MiniJson.obj(ar, "widget")), NOON, "en");
        assertTrue(arabic.rtl);
        assertEquals("آخر تحديث 09:30", arabic.footer);
        // With no model, the render argument "ar" is expected to set rtl.
        WidgetModel.View signedOut = WidgetModel.render(null, NOON, "ar");
        assertTrue(signedOut.signedOut && signedOut.rtl);

        // The provider lays the view out right to left.
        Context c = RuntimeEnvironment.getApplication();
        // apply inflates the RemoteViews into a real View with no parent, so that layout direction
        // and visibility can be read.
        View root = VallavoWidgetProvider.views(c, arabic).apply(c, null);
        assertEquals(View.LAYOUT_DIRECTION_RTL, root.getLayoutDirection());
        assertEquals(View.VISIBLE, root.findViewById(R.id.widget_pending_row).getVisibility());
        // The signed-out view is expected to hide the pending row that the Arabic model showed.
        assertEquals(View.GONE, VallavoWidgetProvider.views(c, signedOut).apply(c, null)
                .findViewById(R.id.widget_pending_row).getVisibility());
    }
}
