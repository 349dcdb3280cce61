/*
 * Forwards resolved station metadata to the owning screen's showTrackInfo together with the track
 * this listener was built for, and stores the reported URL in the owner's lastBadHtml for statuses
 * -3 and -1.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio545258_StationInfoListener implements MetadataLoadTask.DownloadListener {

    final Audio545258 owner;
    /**
     * Captured at construction and passed unchanged with every resolved metadata.
     */
    private final AudioItem track;

    Audio545258_StationInfoListener(Audio545258 audio, AudioItem audioitem) {
        super();
        this.owner = audio;
        this.track = audioitem;
    }

    @Override
    public final void onItemResolved(ShoutcastMetadata metadata) {
        this.owner.showTrackInfo(this.track, metadata);
    }

    @Override
    public final void onStatus(String url, int status) {
        // the URL is only kept for statuses -3 and -1
        if (status != -3 && status != -1) {
            return;
        }
        // Other statuses leave any earlier stored URL in place, and a later -3 or -1 overwrites
        // it.
        this.owner.lastBadHtml = url;
    }
}
