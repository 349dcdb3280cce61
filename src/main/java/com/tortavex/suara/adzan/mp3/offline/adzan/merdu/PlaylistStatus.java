package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * The state of a playlist manager's last step. The managers store it in preferences by name, so
 * renaming a constant breaks a stored value.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
