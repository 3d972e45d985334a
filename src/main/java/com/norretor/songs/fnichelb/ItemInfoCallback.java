/*
 * Callback that puts one item's track-info result into the activity's fields and opens dialog 2.
 * The title and description come from the item, and artist, album and genre come from the
 * TrackInfo when present.
 */
package com.norretor.songs.fnichelb;

final class ItemInfoCallback
    implements InfoCallback
{

    final Audioplayer_1589305403_76e5df0257 activity;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.cancelInfoTimeout();
        activity.infoTitle = item.title;
        // A null trackInfo leaves artist, album and genre empty, so no values from the previous
        // track remain. The comment field is always cleared.
        if(trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        // The dialog is refreshed only after every field is set; the ready flag, the fallback
        // cancel and dialog 2 then follow in that order.
        activity.updateTrackInfoDialog();
        activity.trackInfoReady = true;
        activity.cancelInfoFallback();
        activity.showDialog(2);
    }
}
