package com.norretor.songs.fnichelb;

/**
 * Forwards lookup results for one item back to the activity.
 */
final class ItemResultListener
    implements TrackLookup.ResultListener
{

    final Audioplayer_1589305670_12cd250eaa this$0;
    final AudioItem val$item;

    ItemResultListener(Audioplayer_1589305670_12cd250eaa activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audioplayer_1589305670_12cd250eaa.access$3300(this$0, val$item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep their message. All other status codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastErrorMessage = s;
    }
}
