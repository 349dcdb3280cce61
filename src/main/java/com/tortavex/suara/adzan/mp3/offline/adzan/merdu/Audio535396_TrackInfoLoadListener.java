/*
 * Callback that fills the Audio535396 screen's track-info fields for one item once TrackInfo
 * arrives, then replaces dialog 3 with dialog 2. All fields are set and the views refreshed before
 * showDialog(2).
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio535396_TrackInfoLoadListener implements TrackInfoCallback {
    final Audio535396 audio;
    final AudioItem item;

    Audio535396_TrackInfoLoadListener(Audio535396 audio535396, AudioItem audioItem) {
        audio = audio535396;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo target) {
        audio.removeDialog(3);
        audio.startTimeBlink();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previous track are not
        // shown.
        if (target == null) {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } else {
            audio.trackInfoArtist = target.artist;
            audio.trackInfoAlbum = target.album;
            audio.trackInfoYear = target.year;
        }
        // The shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.savePlaylistPosition();
        audio.showDialog(2);
    }
}
