package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;

/**
 * App theme colour and the app's default share text.
 */
public final class AppColors {

    private AppColors() {
    }

    /**
     * The app theme's primary colour.
     */
    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The text shared when no track text exists: the app name.
     */
    public static String getShareText(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
