package com.norretor.songs.fnichelb;

final class ItemInfoCallback
    implements InfoCallback
{

    final Audioplayer_1589305403_76e5df0257 this$0;
    final AudioItem val$item;

    ItemInfoCallback(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.cancelInfoTimeout();
        this$0.infoTitle = val$item.title;
        // A null trackinfo leaves artist, album and genre empty, so no values from the previous
        // track remain. The comment field is always cleared.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoNotes = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfoDialog();
        this$0.trackInfoReady = true;
        this$0.cancelInfoFallback();
        this$0.showDialog(2);
    }
}
