package com.mivorio.dev794332.app931159;

import java.util.Locale;

/** Formats player times the way the screens show them: "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int ms) {
        // Truncates, so 59,999 ms shows as "0:59" and 3,725,000 ms as "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
