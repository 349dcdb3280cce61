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
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		this.activity.removeDialog(3);
		Audio535551.access$5300(this.activity);
		this.activity.trackTitle = this.item.title;

		// A null info clears artist, album and year, so values from an earlier track are not
		// shown.
		if(info != null)
		{
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		}
		else
			this.activity.trackArtist = this.activity.trackAlbum = this.activity.trackYear = "";

		// Cleared in both cases.
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio535551.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio535551.access$5500(this.activity);
		this.activity.showDialog(2);
	}

	private final Audio535551 activity;
}
