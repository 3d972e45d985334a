package com.norretor.songs.fnichelb;

/**
 * Forwards lookup results for one item back to the activity.
 */
final class ItemResultListener
    implements Loader.TrackLoadListener
{

    final Audioplayer_1589305403_76e5df0257 this$0;
    final AudioItem val$item;

    ItemResultListener(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult trackresult)
    {
        this$0.onTrackLoaded(val$item, trackresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 keep their message. All other status codes are ignored.
        if(i == -3 || i == -1)
            this$0.trackLoadError = s;
    }
}
