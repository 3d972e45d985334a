/*
 * Listener a Loader calls for one item; it stores nothing beyond the activity and the item. Loader
 * uses -1 for a failed download and -3 when none could start.
 */
package com.norretor.songs.fnichelb;

/**
 * Forwards lookup results for one item back to the activity.
 */
final class ItemResultListener
    implements Loader.TrackLoadListener
{

    final Audioplayer_1589305403_76e5df0257 activity;
    final AudioItem item;

    ItemResultListener(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // The item travels with the result, which holds only a path.
        activity.onTrackLoaded(item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 keep their message. All other status codes are ignored.
        if(code == -3 || code == -1)
            activity.trackLoadError = message;
    }
}
