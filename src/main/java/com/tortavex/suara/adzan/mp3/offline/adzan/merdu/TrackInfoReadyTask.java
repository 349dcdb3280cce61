/*
 * Shows the track-info dialog for an item when there is no lookup result: closes dialog 3, fills
 * title and description from the item, and blanks artist, album, year and Shoutcast text. Unlike
 * the load listener, it saves the playlist position before setting these fields.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class TrackInfoReadyTask implements Runnable
{
	final AudioItem item;

	TrackInfoReadyTask(Audio535551 audio_activity, AudioItem audio_item)
	{
		this.activity = audio_activity;
		this.item = audio_item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.startTimeBlink();
		this.activity.savePlaylistPosition();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = this.activity.trackInfoAlbum = this.activity.trackInfoYear = this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	private final Audio535551 activity;
}
