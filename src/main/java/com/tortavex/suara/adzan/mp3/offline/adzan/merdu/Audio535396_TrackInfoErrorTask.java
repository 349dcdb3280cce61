/*
 * Ends a failed wait for track info: when run, it removes progress dialog 3 from the activity and
 * shows a long toast saying track info could not be loaded.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.widget.Toast;

final class Audio535396_TrackInfoErrorTask implements Runnable {
    final Audio535396 audio;

    Audio535396_TrackInfoErrorTask(Audio535396 audio535396) {
        audio = audio535396;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
