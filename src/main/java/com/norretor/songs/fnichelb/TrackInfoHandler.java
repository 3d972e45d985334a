package com.norretor.songs.fnichelb;

final class TrackInfoHandler implements InfoCallback {
    final AudioPlayerActivity outer;
    final AudioItem item;

    TrackInfoHandler(AudioPlayerActivity paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        item = paramAudioItem;
    }


    /**
     * Same steps as TrackInfoRunnable, except that found info fills artist, album and genre, and
     * null info blanks them. The comment is always cleared.
     */
    @Override
    public final void onInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackInfoRequest();
        outer.infoTitle = item.title;
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showTrackInfo();
        outer.showDialog(2);
    }
}
