/*
 * Callback for a MetadataLoadTask, bound to one Audio535396 screen and one AudioItem. Resolved
 * metadata is passed to showTrackInfo for that item.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio535396_StationInfoListener implements MetadataLoadTask.DownloadListener {
    final Audio535396 audio;
    final AudioItem item;

    Audio535396_StationInfoListener(Audio535396 audio535396, AudioItem audioItem) {
        audio = audio535396;
        item = audioItem;
    }

    @Override
    public final void onItemResolved(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Only statuses -3 and -1 are remembered
        if (statusCode == -3 || statusCode == -1) {
            // Any other status leaves the previously stored failedUrl untouched.
            audio.failedUrl = url;
        }
    }
}
