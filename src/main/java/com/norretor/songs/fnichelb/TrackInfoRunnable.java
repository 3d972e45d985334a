package com.norretor.songs.fnichelb;

final class TrackInfoRunnable implements Runnable {
    final AudioPlayerActivity outer;
    final AudioItem item;

    TrackInfoRunnable(AudioPlayerActivity paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        item = paramAudioItem;
    }

    /**
     * Shows only the item's title and description. Unlike TrackInfoHandler, it calls showTrackInfo
     * before the fields are filled and applied.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoRequest();
        outer.showTrackInfo();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
