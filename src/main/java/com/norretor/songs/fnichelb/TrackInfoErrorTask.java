package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1589305403_76e5df0257 this$0;

    TrackInfoErrorTask(Audioplayer_1589305403_76e5df0257 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
