/*
 * Runnable that opens dialog 2 with only what the item itself carries: its title and description,
 * with artist, album, genre and notes set to empty strings.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305999_7e89ef5d58_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 outer;
    final AudioItem item;
    Audioplayer_1589305999_7e89ef5d58_ShowTrackInfoRunnable(Audioplayer_1589305403_76e5df0257 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelInfoTimeout();
        this.outer.cancelInfoFallback();
        this.outer.infoDescription = this.item.description;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoNotes = "";
        this.outer.infoTitle = this.item.title;
        // The dialog is refreshed only after every info field is assigned, so the order of the
        // assignments above does not matter.
        this.outer.updateTrackInfoDialog();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
