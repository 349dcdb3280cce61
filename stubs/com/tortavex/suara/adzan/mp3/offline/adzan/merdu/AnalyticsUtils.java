// Stand-in for the analytics wrapper: it only remembers whether analytics is on.
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;

public final class AnalyticsUtils {

    private static boolean enabled;

    private AnalyticsUtils() {
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
