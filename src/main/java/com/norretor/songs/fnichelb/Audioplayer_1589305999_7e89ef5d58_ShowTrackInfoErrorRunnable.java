/*
 * Runnable for a failed track-info lookup: it removes dialog 3 on the held activity and shows the
 * unable_to_get_track_info text as a long toast; both calls need the main thread.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class Audioplayer_1589305999_7e89ef5d58_ShowTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 outer;
    Audioplayer_1589305999_7e89ef5d58_ShowTrackInfoErrorRunnable(Audioplayer_1589305403_76e5df0257 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
