/*
 * Fills the activity's track-info fields from a TrackInfo result, closes dialog 3, refreshes the
 * views, saves the playlist position and opens dialog 2.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

// Shows the track info dialog once the track info lookup has finished
final class TrackInfoLoadListener implements TrackInfoCallback
{
	final AudioItem item;

	TrackInfoLoadListener(Audio535551 audio_activity, AudioItem audio_item)
	{
		this.activity = audio_activity;
		this.item = audio_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(3);
		this.activity.startTimeBlink();
		this.activity.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with only the title and description filled and
		// artist, album and year left empty.
		if(info != null)
		{
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else
			this.activity.trackInfoArtist = this.activity.trackInfoAlbum = this.activity.trackInfoYear = "";

		// Shoutcast text is always cleared here, since a track lookup does not supply it.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.savePlaylistPosition();
		this.activity.showDialog(2);
	}

	private final Audio535551 activity;
}
