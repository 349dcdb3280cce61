package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * Receives the tags of a track on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param info the tags, or null when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
