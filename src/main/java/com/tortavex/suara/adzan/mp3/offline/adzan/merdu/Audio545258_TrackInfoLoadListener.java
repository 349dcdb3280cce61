package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio545258_TrackInfoLoadListener implements TrackInfoCallback {

    final Audio545258 owner;
    private final AudioItem track;

    Audio545258_TrackInfoLoadListener(Audio545258 audio, AudioItem audioitem) {
        super();
        owner = audio;
        track = audioitem;
    }

    /** Executes on the tags read from the track
     * @param trackInfo - the TrackInfo object with details of the track, null if none found
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // A null trackInfo leaves artist, album and genre blank. Title and URL always come from
        // the track.
        owner.removeDialog(3);

        owner.startTimeBlink();

        owner.infoTitle = track.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = track.url;

        owner.refreshTrackInfoViews();

        // This flag is set before dialog 2 is shown.
        owner.trackInfoLoaded = true;
        owner.savePlaylistPosition();

        owner.showDialog(2);
    }
}
