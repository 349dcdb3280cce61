/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained;
 * it must run on the UI thread.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class TrackInfoErrorTask implements Runnable
{
	TrackInfoErrorTask(Audio535551 audio_activity)
	{
		this.activity = audio_activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		android.widget.Toast.makeText(this.activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

	private final Audio535551 activity;
}
