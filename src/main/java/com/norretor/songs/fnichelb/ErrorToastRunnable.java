package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 outer;

    ErrorToastRunnable(Audioplayer_1589305403_76e5df0257 paramAudioplayer) {
        outer = paramAudioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
