package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version of the installed app.
 */
public final class AppVersionUtils {

    private AppVersionUtils() {
    }

    /**
     * The package's version name, or "" if unknown.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
