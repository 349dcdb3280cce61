/*
 * Runnable for a failed track-info lookup: it removes dialog 3 on its owner and shows a long toast
 * saying track info is unavailable.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.widget.Toast;

final class Audio545258_TrackInfoErrorTask implements Runnable {

    final Audio545258 owner;

    Audio545258_TrackInfoErrorTask(Audio545258 audio) {
        super();
        this.owner = audio;

    }

    @Override
    public final void run() {

        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
