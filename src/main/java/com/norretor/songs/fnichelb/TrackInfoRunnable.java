package com.norretor.songs.fnichelb;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 outer;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1589305403_76e5df0257 player, AudioItem audioItem) {
        outer = player;
        item = audioItem;
    }

    /**
     * Shows only the item's title and description. Unlike TrackInfoHandler, it calls cancelInfoFallback
     * before the fields are filled and applied.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelInfoTimeout();
        outer.cancelInfoFallback();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
