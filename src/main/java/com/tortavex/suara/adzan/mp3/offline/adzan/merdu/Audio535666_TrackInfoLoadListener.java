/*
 * Receives a TrackInfo lookup result for one AudioItem and copies it into the owner's track-info
 * fields, using empty strings for artist, album and year when the result is null. It then
 * refreshes the views, sets showingTrackInfo, saves the playback position and shows dialog 2 in
 * place of dialog 3.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio535666_TrackInfoLoadListener implements TrackInfoCallback {
		final Audio535666 owner;
		final AudioItem audioItem;
		
		Audio535666_TrackInfoLoadListener(Audio535666 owner, AudioItem audioItem) {
			this.owner = owner;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);

			owner.stopTimeBlink();

			owner.trackInfoTitle = audioItem.title;

			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = audioItem.description;

			owner.refreshTrackInfoViews();

			owner.showingTrackInfo = true;
			owner.savePlaybackPosition();
			
			owner.showDialog(2);
		}
	}
