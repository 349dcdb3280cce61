package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * Shows the track info dialog with only the title and description. The other fields are set to
 * empty strings, so earlier values do not appear.
 */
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
		Audio535551.access$5300(this.activity);
		Audio535551.access$5500(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = this.activity.trackAlbum = this.activity.trackYear = this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio535551.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	private final Audio535551 activity;
}
