package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * Told about every change of a cache item's state or flag.
 */
public interface StatusListener {
    void onStatusChanged(String id, CacheItem.CacheState status);
}
