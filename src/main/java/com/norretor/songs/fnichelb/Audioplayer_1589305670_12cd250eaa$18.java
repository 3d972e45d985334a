package com.norretor.songs.fnichelb;

/**
 * This path shows only the item's title and path. Every other field is blank.
 */
final class ShowTrackInfoTask
    implements Runnable
{

    final Audioplayer_1589305670_12cd250eaa this$0;
    final AudioItem val$item;

    ShowTrackInfoTask(Audioplayer_1589305670_12cd250eaa activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1589305670_12cd250eaa.access$5300(this$0);
        Audioplayer_1589305670_12cd250eaa.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1589305670_12cd250eaa.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
