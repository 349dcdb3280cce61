/*
 * Callback that, once track info arrives, closes dialog 3, restarts the time blink, fills the
 * activity's track fields from the item and the info, refreshes the views, saves the playlist
 * position and shows dialog 2.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * Obtain and display metadata
 */
final class Audio535548_TrackInfoLoadListener implements TrackInfoCallback {

    final Audio535548 outer;
    final AudioItem item;

    Audio535548_TrackInfoLoadListener(Audio535548 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.startTimeBlink();
        this.outer.trackTitle = this.item.title;
        // A null info sets artist, album and year to empty strings, so values from a previous
        // track are not shown.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.savePlaylistPosition();
        this.outer.showDialog(2);
    }

}
