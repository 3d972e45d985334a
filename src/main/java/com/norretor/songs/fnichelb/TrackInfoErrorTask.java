/*
 * Reports a failed track-info lookup as a long toast on the activity. Unlike ShowTrackInfoTask, it
 * sets no info fields and shows no dialog.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1589305403_76e5df0257 activity;

    TrackInfoErrorTask(Audioplayer_1589305403_76e5df0257 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
