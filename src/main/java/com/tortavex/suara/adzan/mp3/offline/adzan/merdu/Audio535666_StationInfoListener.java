package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * Passes a lookup result to the owner and keeps the stream URL for certain failure statuses.
 */
final class Audio535666_StationInfoListener implements MetadataLoadTask.DownloadListener {
		final Audio535666 owner;
		final AudioItem audioItem;
		
		Audio535666_StationInfoListener(Audio535666 owner, AudioItem audioItem) {
			this.owner = owner;
			this.audioItem = audioItem;
		}

		@Override
		public final void onItemResolved(ShoutcastMetadata result) {
			owner.showTrackInfo(audioItem, result);
		}

		@Override
		public final void onStatus(String url, int status) {
			// Other statuses leave the previously kept URL unchanged.
			if ((status == -3) || (status == -1)) {
				owner.lastBadHtml = url;
			}
		}
	}
