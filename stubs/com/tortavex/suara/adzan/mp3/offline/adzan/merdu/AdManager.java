// Stand-in for the ad SDK wrapper: no ads are loaded or shown.
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void init() {
    }

    /**
     * Adds nothing to the container.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
