/*
 * Runnable for a failed track-info lookup; it must run on the main thread, since it removes a
 * dialog and shows a toast through the held activity. Nothing on the activity is reset, so the
 * fields from an earlier track stay as they were.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

    final class Audioplayer_1589306087_1f52e3cf58_ShowTrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1589305403_76e5df0257 outer;

        Audioplayer_1589306087_1f52e3cf58_ShowTrackInfoErrorRunnable(Audioplayer_1589305403_76e5df0257 that) { this.outer = that; }

        @Override
        public final void run() {
            // Closes the same dialog the other paths close, then shows a long toast instead of
            // dialog 2.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
