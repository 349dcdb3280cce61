/*
 * Used when track info cannot be fetched for Audio535666: it removes dialog 3 and shows a long
 * error toast.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.widget.Toast;

final class Audio535666_TrackInfoErrorTask implements Runnable {
		final Audio535666 owner;
		
		Audio535666_TrackInfoErrorTask(Audio535666 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
