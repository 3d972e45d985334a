package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final AudioPlayerActivity outer;

    ErrorToastRunnable(AudioPlayerActivity paramAudioplayer) {
        outer = paramAudioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
