/*
 * Pure rules for the background sync: decide maps a Facts snapshot to an action before a run,
 * afterRun maps the reply to a run and the stored retry count to what follows, and
 * hasSessionCookie tests a cookie string for a session token. No Android state is touched here;
 * callers supply every input.
 */
package com.vallavo.clinic;

import java.util.Map;

final class BgSyncDecision {
    private BgSyncDecision() {}

    /**
     * Example: with 7 retries stored, 7 + 1 >= 8, so the next failure ends as DONE with "gave_up_"
     * plus the reason instead of RETRY.
     */
    static final int MAX_RETRIES = 8;

    enum Action { RUN, SKIP, SKIP_CLEAR_WIDGET, DEFER }
    enum After { DONE, DONE_CLEAR_WIDGET, RETRY }

    static final class Facts {
        boolean sessionCookie;
        boolean pushedSignedIn;
        boolean locked;
        int pending = -1; // -1 = never pushed
        boolean activityResumed;
        /** null = source ok; else the refusal reason */
        String sourceRefused;
    }

    static final class Decision {
        final Action action;
        final String reason;
        Decision(Action a, String r) { action = a; reason = r; }
        @Override public String toString() { return action + ":" + reason; }
    }

    static final class Outcome {
        final After after;
        final String reason;
        final int left; // -1 = unknown, keep the pushed count
        Outcome(After a, String r, int left) { after = a; reason = r; this.left = left; }
        @Override public String toString() { return after + ":" + reason + ":left=" + left; }
    }

    /**
     * Checks run in order and the first match wins, so a signed-out user gets the widget cleared
     * even when locked or with nothing queued.
     */
    static Decision decide(Facts f) {
        if (f == null) return new Decision(Action.SKIP, "no_facts");
        if (!f.sessionCookie) return new Decision(Action.SKIP_CLEAR_WIDGET, "signed_out");
        if (!f.pushedSignedIn) return new Decision(Action.SKIP_CLEAR_WIDGET, "signed_out_pushed");
        if (f.locked) return new Decision(Action.SKIP, "locked");
        if (f.sourceRefused != null) return new Decision(Action.SKIP, f.sourceRefused);
        if (f.pending <= 0) {
            return new Decision(Action.SKIP,
                    f.pending < 0 ? "never_pushed" : "nothing_queued");
        }
        if (f.activityResumed) return new Decision(Action.DEFER, "app_on_screen");
        return new Decision(Action.RUN, "queued");
    }

    static Outcome afterRun(Map<String, Object> answer, int retries) {
        if (answer == null) return retryOrStop("no_answer", -1, retries);
        Object v = answer.get("v");
        // The reply must carry "v" as the Long 1; a missing entry, another type or another value
        // counts as a bad answer with left unknown.
        if (!(v instanceof Long) || (Long) v != 1L) {
            return retryOrStop("bad_answer", -1, retries);
        }
        String stop = answer.get("stop") instanceof String ? (String) answer.get("stop") : "";
        Object leftObj = answer.get("left");
        // left is kept only as a Long from 0 to 100,000; anything else, such as 250,000, becomes
        // -1.
        int left = leftObj instanceof Long && (Long) leftObj >= 0 && (Long) leftObj <= 100_000
                ? (int) (long) (Long) leftObj : -1;
        if ("no-scope".equals(stop)) return new Outcome(After.DONE_CLEAR_WIDGET, "no_scope", left);
        if (stop.matches("^(locked|floor)$")) return new Outcome(After.DONE, stop, left);
        // Example: no stop and left 0 ends as "drained"; no stop and left 5 retries with reason
        // "left". An unknown stop with left 0 also ends as "drained".
        if (left == 0) return new Outcome(After.DONE, "drained", 0);
        // any other stop means: try again
        return retryOrStop(stop.isEmpty() ? "left" : stop, left, retries);
    }

    private static Outcome retryOrStop(String why, int left, int retries) {
        if (retries + 1 >= MAX_RETRIES) return new Outcome(After.DONE, "gave_up_" + why, left);
        return new Outcome(After.RETRY, why, left);
    }

    private static final java.util.regex.Pattern SESSION_COOKIE =
            java.util.regex.Pattern.compile("^sb-[a-z0-9]{6,40}-auth-token(\\.0)?$");

    static boolean hasSessionCookie(String cookieString) {
        if (cookieString == null || cookieString.isEmpty()) return false;
        // Each ';'-separated part needs a name matching the pattern before its first '=' and a
        // non-blank value. Example: "a=1; sb-abc123-auth-token=xyz" is true, while an empty value
        // or a part starting with '=' is skipped.
        for (String part : cookieString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && SESSION_COOKIE.matcher(part.substring(0, eq).trim()).matches()
                    && part.substring(eq + 1).trim().length() > 0) {
                return true;
            }
        }
        return false;
    }
}
