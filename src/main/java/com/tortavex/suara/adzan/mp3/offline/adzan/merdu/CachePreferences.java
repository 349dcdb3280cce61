package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.preference.PreferenceManager;

/**
 * The audio cache settings, kept in the default shared preferences.
 */
public class CachePreferences {

    public static final String KEEP_FILES = "audio_cache_keep_files";
    public static final String AUTO_DOWNLOAD = "audio_cache_auto_download";

    /**
     * Whether downloaded files are kept; when off, the screens' sync drops every cached state.
     */
    public static boolean keepFiles() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean(KEEP_FILES, true);
    }

    /**
     * Whether queued downloads are started again by the screens' sync.
     */
    public static boolean autoDownload() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean(AUTO_DOWNLOAD, false);
    }
}
