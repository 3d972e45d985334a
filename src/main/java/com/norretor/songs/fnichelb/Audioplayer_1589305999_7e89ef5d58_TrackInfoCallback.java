/*
 * Callback that shows a track-info result for one item in dialog 2, after removing dialog 3 and
 * cancelling the info timeout. Artist, album and genre come from the TrackInfo, title and
 * description from the item, and the notes are always emptied.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305999_7e89ef5d58_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1589305403_76e5df0257 outer;
    final AudioItem item;
    Audioplayer_1589305999_7e89ef5d58_TrackInfoCallback(Audioplayer_1589305403_76e5df0257 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.cancelInfoTimeout();
        this.outer.infoDescription = this.item.description;
        // With no info the three tags are emptied, so no tag of an earlier track is left in the
        // dialog.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoNotes = "";
        this.outer.infoTitle = this.item.title;
        this.outer.updateTrackInfoDialog();
        this.outer.trackInfoReady = true;
        this.outer.cancelInfoFallback();
        this.outer.showDialog(2);
    }
}
