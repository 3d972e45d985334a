/*
 * Callback for a track-info lookup on the player. It closes dialog 3, stops the info timeout,
 * fills the info fields from the item plus the returned artist, album and genre, then refreshes
 * and shows dialog 2.
 */
package com.norretor.songs.fnichelb;

final class TrackInfoHandler implements InfoCallback {
    final Audioplayer_1589305403_76e5df0257 outer;
    final AudioItem item;

    TrackInfoHandler(Audioplayer_1589305403_76e5df0257 player, AudioItem audioItem) {
        outer = player;
        item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.cancelInfoTimeout();
        outer.infoTitle = item.title;
        // A null result blanks these three fields so values from a previous track are not shown.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.trackInfoReady = true;
        outer.cancelInfoFallback();
        outer.showDialog(2);
    }
}
