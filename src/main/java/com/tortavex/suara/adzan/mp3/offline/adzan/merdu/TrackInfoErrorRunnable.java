/*
 * Closes dialog 3 on the activity and shows a long toast with the unable-to-get-track-info string.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio535548 outer;

    TrackInfoErrorRunnable(Audio535548 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
