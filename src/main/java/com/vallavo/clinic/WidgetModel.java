/*
 * Validates a widget payload map into an immutable model, writes it back out as a map, and turns
 * it into display strings. parse checks every key against KEYS, then checks each field with its
 * own rule through the helpers str and count. Any failure throws Refused with a short code, and no
 * model is built for a failed payload. toMap writes the fields back in KEYS order, using the types
 * parse expects: Long numbers, and MiniJson.NULL for an absent next. render takes a model or null
 * plus the current time and builds a View, checking signed-out, then new-day, then normal output,
 * in that order.
 */
package com.vallavo.clinic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Schema v1 of the Android home-screen widget payload pushed by the
 * renderer via {@code VallavoWidget.set()}. Fully parsed into this POJO
 * before anything is persisted: an unknown key, wrong version, or
 * out-of-range value rejects the WHOLE payload. `seat` is carried but
 * never rendered.
 */
final class WidgetModel {

    /**
     * These are the only keys parse accepts, and one extra key refuses the whole map. A missing
     * key is caught later by its own field check, except next, which may be absent.
     */
    static final String[] KEYS = {
            "v", "seat", "lang", "today", "next",
            "pending", "attention", "asOf", "asOfMs", "day", "tz"
    };

    /**
     * Matches 24-hour HH:mm, so "09:30" and "23:59" pass while "24:00" and "9:30" fail.
     */
    static final Pattern HHMM = Pattern.compile("^([01][0-9]|2[0-3]):[0-5][0-9]$");
    /**
     * Accepts years 2000 to 2099, months 01 to 12 and days 01 to 31, without checking the month's
     * length, so a 31st passes for any month.
     */
    static final Pattern DAY = Pattern.compile("^20[0-9]{2}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])$");
    /**
     * Takes 16 to 64 lowercase hex characters, so uppercase hex is refused.
     */
    static final Pattern SEAT = Pattern.compile("^[0-9a-f]{16,64}$");

    /**
     * The message is only a short code: the failing key, or "null", "unknown key" or "v".
     */
    static final class Refused extends Exception {
        Refused(String code) {
            super(code);
        }
    }

    final String seat;
    final String lang;
    /**
     * A value of -1 means no count is known, and render then shows a dash for both today and next.
     */
    final int today;
    final String next;
    final int pending;
    final int attention;
    final String asOf;
    final long asOfMs;
    final String day;
    final String tz;

    private WidgetModel(String seat, String lang, int today, String next,
                        int pending, int attention, String asOf, long asOfMs,
                        String day, String tz) {
        this.seat = seat;
        this.lang = lang;
        this.today = today;
        this.next = next;
        this.pending = pending;
        this.attention = attention;
        this.asOf = asOf;
        this.asOfMs = asOfMs;
        this.day = day;
        this.tz = tz;
    }

    static WidgetModel parse(Map<String, Object> in) throws Refused {
        if (in == null) throw new Refused("null");
        for (String k : in.keySet()) {
            boolean known = false;
            for (String key : KEYS) {
                if (key.equals(k)) {
                    known = true;
                    break;
                }
            }
            if (!known) throw new Refused("unknown key");
        }
        // Long.equals needs the same type, so an Integer 1 or a Double 1.0 is refused just as 2
        // is.
        if (!Long.valueOf(1).equals(in.get("v"))) throw new Refused("v");
        String seat = str(in, "seat", SEAT, false);
        Object lang = in.get("lang");
        // A null or missing lang fails both comparisons and is refused.
        if (!"ar".equals(lang) && !"en".equals(lang)) throw new Refused("lang");
        // Only today may hold the -1 sentinel, so -1 for pending or attention is refused.
        int today = count(in, "today", true);
        String next = str(in, "next", HHMM, true);
        int pending = count(in, "pending", false);
        int attention = count(in, "attention", false);
        String asOf = str(in, "asOf", HHMM, false);
        Object asOfMs = in.get("asOfMs");
        // The value must be a Long, so an Integer of the same value is refused.
        if (!(asOfMs instanceof Long)) throw new Refused("asOfMs");
        long ms = (Long) asOfMs;
        // Plausible epoch-millisecond range only.
        if (ms < 1_600_000_000_000L || ms > 4_200_000_000_000L) throw new Refused("asOfMs");
        String day = str(in, "day", DAY, false);
        // Only this one zone is accepted, and the stored tz is the constant, so render's dayKey
        // always uses it.
        if (!CLINIC_TZ.equals(in.get("tz"))) throw new Refused("tz");
        return new WidgetModel(seat, (String) lang, today, next, pending,
                attention, asOf, ms, day, CLINIC_TZ);
    }

    /**
     * A missing key and MiniJson.NULL are treated alike. When nullable is true the result is null;
     * otherwise, as with a non-String or a failed match, the key becomes the Refused code.
     */
    private static String str(Map<String, Object> in, String key, Pattern p, boolean nullable)
            throws Refused {
        Object v = in.get(key);
        if (v == null || v == MiniJson.NULL) {
            if (nullable) return null;
            throw new Refused(key);
        }
        if (!(v instanceof String) || !p.matcher((String) v).matches()) throw new Refused(key);
        return (String) v;
    }

    /**
     * Accepts a Long from 0 to 9999 inclusive, or -1 when allowSentinel is set, so 10000 is
     * refused. The range check means the int cast cannot truncate.
     */
    private static int count(Map<String, Object> in, String key, boolean allowSentinel)
            throws Refused {
        Object v = in.get(key);
        if (!(v instanceof Long)) throw new Refused(key);
        long n = (Long) v;
        if (allowSentinel && n == -1) return -1;
        if (n < 0 || n > MAX_COUNT) throw new Refused(key);
        return (int) n;
    }

    /** Map in schema key order for the re-serialised stored copy. */
    Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, and the puts below follow KEYS.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1L);
        m.put("seat", seat);
        m.put("lang", lang);
        m.put("today", (long) today);
        // A null next is written as MiniJson.NULL, so the key is still present.
        m.put("next", next == null ? MiniJson.NULL : next);
        m.put("pending", (long) pending);
        m.put("attention", (long) attention);
        m.put("asOf", asOf);
        m.put("asOfMs", asOfMs);
        m.put("day", day);
        m.put("tz", tz);
        return m;
    }

    /**
     * Overlay local queue counts for rendering. Does NOT touch
     * `asOf`/`asOfMs`, so staleness is never refreshed by this.
     */
    WidgetModel withQueue(int pending, int attention) {
        // Out-of-range values are clamped rather than refused, so -3 becomes 0 and 12000 becomes
        // 9999.
        int p = Math.max(0, Math.min(MAX_COUNT, pending));
        int a = Math.max(0, Math.min(MAX_COUNT, attention));
        return new WidgetModel(seat, lang, today, next, p, a, asOf, asOfMs, day, tz);
    }

    // ---- Render contract ----

    static final String DASH = "—";
    /**
     * Three hours is 10,800,000 ms. SKEW_MS is five minutes, 300,000 ms, and sets how far a
     * timestamp may lie in the future.
     */
    static final long STALE_MS = 3L * 60L * 60L * 1000L;
    static final long SKEW_MS = 5L * 60L * 1000L;
    static final String CLINIC_TZ = "Asia/Baghdad";
    static final int MAX_COUNT = 9999;

    /**
     * render fills this in. Any field a branch skips keeps its default, false or null, so on
     * signed-out and new-day output stale stays false.
     */
    static final class View {
        String title;
        String todayLabel;
        String todayLabelShort;
        String nextLabel;
        String pendingLabel;
        boolean rtl;
        String todayValue;
        String nextValue;
        String pendingValue;
        boolean showPending;
        String footer;
        boolean stale;
        boolean newDay;
        boolean signedOut;
    }

    /**
     * Builds a new formatter on each call, since SimpleDateFormat is not thread-safe. The result
     * is yyyy-MM-dd in the given zone.
     */
    static String dayKey(long nowMs, String tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone(tz));
        return f.format(new Date(nowMs));
    }

    /**
     * Pure render contract: a day rollover shows a dash, staleness only
     * appears in the footer, never in the count slots.
     */
    static View render(WidgetModel m, long nowMs, String snapshotLang) {
        View v = new View();
        // The model's lang wins when a model exists. Otherwise a snapshotLang of "ar" gives
        // Arabic, and anything else, null included, gives English.
        boolean rtl = "ar".equals(m != null ? m.lang : snapshotLang);
        v.rtl = rtl;
        v.title = rtl ? "سنّك" : "Vallavo";
        v.todayLabel = rtl ? "مواعيد اليوم" : "Appointments today";
        v.todayLabelShort = rtl ? "اليوم" : "Today";
        v.nextLabel = rtl ? "التالي" : "Next";
        v.pendingLabel = rtl ? "بانتظار المزامنة" : "waiting to sync";

        // With no model only the labels and these placeholders are set, and showPending stays
        // false.
        if (m == null) {
            v.signedOut = true;
            v.todayValue = DASH;
            v.nextValue = DASH;
            v.pendingValue = "0";
            v.footer = rtl ? "سجّل الدخول من التطبيق" : "Sign in from the app";
            return v;
        }

        // pendingValue is set even when it is hidden, and the new-day output keeps both values.
        v.showPending = m.pending > 0;
        v.pendingValue = Integer.toString(m.pending);

        // This comparison runs before the staleness check, so a model from an earlier day returns
        // here with stale still false.
        if (!m.day.equals(dayKey(nowMs, m.tz))) {
            // The stored counts belong to a previous day.
            v.newDay = true;
            v.todayValue = DASH;
            v.nextValue = DASH;
            v.footer = rtl ? "افتح التطبيق للتحديث" : "Open the app to update";
            return v;
        }

        long age = nowMs - m.asOfMs;
        // The model counts as fresh only while -300,000 ≤ age ≤ 10,800,000. An age of 10,800,001
        // is stale, and so is -300,001, a timestamp more than five minutes ahead.
        v.stale = !(age <= STALE_MS && age >= -SKEW_MS);

        v.todayValue = m.today < 0 ? DASH : Integer.toString(m.today);
        // A known today with a null next shows the "None" label, not a dash.
        v.nextValue = m.today < 0 ? DASH : (m.next != null ? m.next : (rtl ? "لا يوجد" : "None"));
        // Staleness only changes the footer prefix, and both forms end with asOf.
        v.footer = v.stale
                ? ((rtl ? "قديم · آخر تحديث " : "Stale · updated ") + m.asOf)
                : ((rtl ? "آخر تحديث " : "Updated ") + m.asOf);
        return v;
    }
}
