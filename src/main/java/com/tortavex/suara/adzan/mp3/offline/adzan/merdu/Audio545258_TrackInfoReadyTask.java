/*
 * Runnable that fills the owner's track-info fields from the track alone, clearing artist, album,
 * genre and comment, refreshes the views, marks info as loaded, then swaps dialog 3 for dialog 2.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio545258_TrackInfoReadyTask implements Runnable {

    final Audio545258 owner;
    private final AudioItem track;

    Audio545258_TrackInfoReadyTask(Audio545258 audio, AudioItem audioitem) {
        super();
        this.owner = audio;
        this.track = audioitem;
    }

    @Override
    public final void run() {

        this.owner.removeDialog(3);

        this.owner.startTimeBlink();

        // The playlist position is saved before the info fields change.
        this.owner.savePlaylistPosition();

        this.owner.infoTitle = track.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = track.url;

        this.owner.refreshTrackInfoViews();

        this.owner.trackInfoLoaded = true;

        this.owner.showDialog(2);
    }
}
