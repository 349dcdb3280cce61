package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * The cache operations AudioCacheService offers; callers use the service type directly.
 */
public interface AudioCacheApi {
}
