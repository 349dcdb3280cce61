/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * Shoutcast text empty, after removing dialog 3, stopping the time blink and saving the playback
 * position; it then refreshes the views and shows dialog 2.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio535666_TrackInfoReadyTask implements Runnable {
		final Audio535666 owner;
		final AudioItem audioItem;
		
		Audio535666_TrackInfoReadyTask(Audio535666 owner, AudioItem audioItem) {
			this.owner = owner;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);

			owner.stopTimeBlink();

			owner.savePlaybackPosition();

			owner.trackInfoTitle = audioItem.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = audioItem.description;

			owner.refreshTrackInfoViews();

			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
