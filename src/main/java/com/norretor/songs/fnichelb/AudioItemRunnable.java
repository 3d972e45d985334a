/*
 * Opens the detail dialog for an item when no tags are at hand, using only its title and
 * description, after closing dialog 3 and cancelling the activity's pending timeout and fallback
 * runnables.
 */
package com.norretor.songs.fnichelb;

/**
 * Runnable to show the Dialog with detailed info on the audio item
 */
final class AudioItemRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 owner;
    final AudioItem item;

    AudioItemRunnable(final Audioplayer_1589305403_76e5df0257 caller, final AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the info callback, but with no track info. Artist, album, genre and
        // comment are always empty.
        owner.removeDialog(3);
        owner.cancelInfoTimeout();
        // Both cancels remove the runnable from the handler and drop the activity's reference to
        // it.
        owner.cancelInfoFallback();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
