package com.norretor.songs.fnichelb;

final class TrackInfoCallback
    implements InfoCallback
{

    final Audioplayer_1589305670_12cd250eaa this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audioplayer_1589305670_12cd250eaa activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1589305670_12cd250eaa.access$5300(this$0);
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
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1589305670_12cd250eaa.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1589305670_12cd250eaa.access$5500(this$0);
        this$0.showDialog(2);
    }
}
