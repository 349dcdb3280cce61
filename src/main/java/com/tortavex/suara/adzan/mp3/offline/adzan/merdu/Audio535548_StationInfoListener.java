package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * Obtain and display metadata
 */
final class Audio535548_StationInfoListener implements MetadataLoadTask.DownloadListener {

    final Audio535548 outer;
    final AudioItem item;

    Audio535548_StationInfoListener(Audio535548 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onItemResolved(ShoutcastMetadata meta) {
        this.outer.showTrackInfo(this.item, meta);
    }

    /**
     * Only statuses -3 and -1 store the URL in lastBadHtml. Other statuses are dropped without any
     * effect.
     */
    @Override
    public final void onStatus(String url, int status) {
        if (
            status == -3
            || status == -1
        ) {
            this.outer.lastBadHtml = url;
        }
    }

}
