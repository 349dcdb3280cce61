/*
 * Passes a metadata download's outcome to the activity given at construction: resolved Shoutcast
 * metadata is shown as track info for the stored item, and some error statuses leave the URL in
 * the activity's lastBadHtml field.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class StationInfoListener implements MetadataLoadTask.DownloadListener
{
	final AudioItem item;

	StationInfoListener(Audio535551 audio_activity, AudioItem audio_item)
	{
		this.activity = audio_activity;
		this.item = audio_item;
	}

	@Override
	public final void onItemResolved(ShoutcastMetadata result)
	{
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(String url, int status) {
		// only statuses -3 and -1 record the reported path
		if(status == -3||
				status == -1)
		{
			this.activity.lastBadHtml = url;
		}
	}

	private final Audio535551 activity;
}
