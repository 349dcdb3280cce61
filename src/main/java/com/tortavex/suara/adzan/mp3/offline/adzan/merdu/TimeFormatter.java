package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss". Negative values give "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
