/*
 * Counts each named event and the total foreground time, and keeps both in shared preferences so
 * they last across launches. Start opens a foreground span and Stop adds it to the stored total.
 * getUsage returns the stored total plus any span that is still open.
 */
package com.telradex.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts app events and foreground time in the "ABCOMMONTOOLS" preferences: each event under
 * "AB_STAT_<event>", the foreground milliseconds under "AB_STAT_USAGE_MS".
 */
public class AppStatistics {

    public static final String PREF_USAGE = "AB_STAT_USAGE_MS";

    private final Context ctx;
    /**
     * Zero means no span is open. Start ignores repeated calls, so the first timestamp of a span
     * is the one kept.
     */
    private long startedAt = 0;

    public AppStatistics(Context ctx) {
        this.ctx = ctx;
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("ABCOMMONTOOLS", Context.MODE_PRIVATE);
    }

    public int getEventCount(String event) {
        return prefs().getInt("AB_STAT_" + event, 0);
    }

    public long getUsage() {
        return prefs().getLong(PREF_USAGE, 0) + (startedAt > 0 ? System.currentTimeMillis() - startedAt : 0);
    }

    public void LogAppEvent(String event) {
        prefs().edit().putInt("AB_STAT_" + event, getEventCount(event) + 1).apply();
        Log.i("AppStatistics", event);
    }

    public void Start() {
        if (startedAt == 0) startedAt = System.currentTimeMillis();
    }

    public void Stop() {
        if (startedAt == 0) return;
        // getUsage must run before startedAt is cleared, or the open span would be left out of the
        // stored total.
        long usage = getUsage();
        startedAt = 0;
        prefs().edit().putLong(PREF_USAGE, usage).apply();
    }
}
