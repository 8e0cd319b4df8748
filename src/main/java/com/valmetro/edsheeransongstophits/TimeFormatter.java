/*
 * A single static method; below an hour the minutes are not wrapped, and the hours are never
 * wrapped.
 */
package com.valmetro.edsheeransongstophits;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. Negative times read 0:00.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Truncates to whole seconds: 3,725,999 ms is 3725 s, which is 1 h 2 min 5 s and prints
        // 1:02:05.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
