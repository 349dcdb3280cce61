package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Keeps the application context in a static field. getContext() returns null until onCreate has
 * run.
 */
public class AndromoApplication extends AirBopApplication {

    /*******
     * Data
     *******/

    // Application context
    private static Context context;

    /**
     * Get context.  Returns the application context.
     * @return the application context, or null
     */
    public static Context getContext() {
        // Return current context
        return context;
    }

    /**
     * Set Analytics
     * @param proAnalyticsEnabledOverride true to disable Analytics, false to enable
     */
    static void updateAnalytics(boolean proAnalyticsEnabledOverride) {
        // true disables analytics. false enables it with the stored context, which is null if this
        // runs before onCreate.
        if (proAnalyticsEnabledOverride) {
            AnalyticsUtils.disable();
        } else {
            AnalyticsUtils.enable(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must come right after super.attachBaseContext and before any class from
        // a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Resources
        resources = getResources();

        // Application context
        context = getApplicationContext();

        // Runs after the context is assigned, so getContext() is non-null from here on.
        AdManager.init();
    }

    private static Resources resources;

}
