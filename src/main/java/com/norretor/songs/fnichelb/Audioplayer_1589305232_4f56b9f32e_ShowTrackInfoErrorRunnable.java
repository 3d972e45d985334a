/*
 * Reports a failed track info request on the given activity by closing dialog 3 and showing a long
 * toast with the unable_to_get_track_info string.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class Audioplayer_1589305232_4f56b9f32e_ShowTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 activity;

    Audioplayer_1589305232_4f56b9f32e_ShowTrackInfoErrorRunnable(Audioplayer_1589305403_76e5df0257 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast, so a failed request leaves no dialog open.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
