/*
 * Copies one AudioItem into the activity's track-info fields and shows dialog 2. Before that it
 * removes dialog 3 and cancels the activity's info timeout and fallback.
 */
package com.norretor.songs.fnichelb;

/**
 * This path shows only the item's title and description. Every other field is blank.
 */
final class ShowTrackInfoTask
    implements Runnable
{

    final Audioplayer_1589305403_76e5df0257 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelInfoTimeout();
        activity.cancelInfoFallback();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        // updateTrackInfoDialog runs only after every info field is assigned, so it reads this
        // item's values and none left from an earlier track.
        activity.updateTrackInfoDialog();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
