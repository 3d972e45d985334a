/*
 * Runnable for a failed track-info lookup: it removes dialog 3 on the held activity and shows a
 * long toast, so it must run on the main thread.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class Audioplayer_1589305885_2d3ff77bab_ShowTrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1589305403_76e5df0257 activity;

   Audioplayer_1589305885_2d3ff77bab_ShowTrackInfoErrorRunnable(Audioplayer_1589305403_76e5df0257 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
