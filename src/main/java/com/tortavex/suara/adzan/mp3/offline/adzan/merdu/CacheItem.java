package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * The cache record of one URL: its state, whether a downloaded file is kept (pinned), the file's
 * absolute path and the download progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState status = CacheState.NONE;
    public boolean pinned;
    public String filePath;
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        pinned = other.pinned;
        filePath = other.filePath;
        progress = other.progress;
    }

    /**
     * A fresh record for an URL that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
