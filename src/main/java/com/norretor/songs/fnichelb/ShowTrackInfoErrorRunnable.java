/*
 * Runnable that, when run, removes dialog 3 from the given player and then shows a long toast
 * saying track info could not be obtained.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 audioPlayer;

    ShowTrackInfoErrorRunnable(final Audioplayer_1589305403_76e5df0257 player)
    {
        audioPlayer = player;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
