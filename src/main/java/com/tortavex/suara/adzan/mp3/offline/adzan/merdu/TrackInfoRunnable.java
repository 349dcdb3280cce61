/*
 * Shows track details built from the audio item alone: it closes dialog 3, restarts the time
 * blink, saves the playlist position, sets title and description from the item with the other
 * fields empty, then refreshes the views and shows dialog 2.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class TrackInfoRunnable implements Runnable {

    final Audio535548 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio535548 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.startTimeBlink();
        this.outer.savePlaylistPosition();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
