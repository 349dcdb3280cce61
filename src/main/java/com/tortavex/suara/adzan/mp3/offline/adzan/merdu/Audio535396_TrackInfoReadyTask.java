/*
 * Runnable that shows track info for one item without any TrackInfo. Title and description come
 * from the item and the other fields are emptied.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio535396_TrackInfoReadyTask implements Runnable {
    final Audio535396 audio;
    final AudioItem item;

    Audio535396_TrackInfoReadyTask(Audio535396 audio535396, AudioItem audioItem) {
        audio = audio535396;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.startTimeBlink();
        audio.savePlaylistPosition();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed before dialog 2 is shown, so the dialog shows these values.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
