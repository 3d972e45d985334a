/*
 * Runs on the player to close dialog 3 and show a long toast with the unable_to_get_track_info
 * string.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 outer;

    ErrorToastRunnable(Audioplayer_1589305403_76e5df0257 player) {
        outer = player;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
