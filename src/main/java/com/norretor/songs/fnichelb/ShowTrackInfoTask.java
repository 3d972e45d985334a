package com.norretor.songs.fnichelb;

/**
 * This path shows only the item's title and description. Every other field is blank.
 */
final class ShowTrackInfoTask
    implements Runnable
{

    final Audioplayer_1589305403_76e5df0257 this$0;
    final AudioItem val$item;

    ShowTrackInfoTask(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cancelInfoTimeout();
        this$0.cancelInfoFallback();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfoDialog();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
