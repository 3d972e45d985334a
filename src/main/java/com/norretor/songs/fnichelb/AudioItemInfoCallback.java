/*
 * Takes the tags read for one item, fills the activity's info fields from them and opens the
 * detail dialog after closing dialog 3.
 */
package com.norretor.songs.fnichelb;

/**
 * Show the detailed info on the audio item upon callback
 */
final class AudioItemInfoCallback implements InfoCallback {
    final Audioplayer_1589305403_76e5df0257 owner;
    final AudioItem item;

    AudioItemInfoCallback(final Audioplayer_1589305403_76e5df0257 caller, final AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed before the info fields are refilled and the detail dialog
        // is shown.
        owner.removeDialog(3);
        // Cancelled before any field changes, so the activity's pending timeout runnable cannot
        // run after this answer.
        owner.cancelInfoTimeout();
        owner.infoTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings instead of keeping
        // earlier values.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Notes are always cleared, and the description always comes from the item, never from the
        // tags.
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.trackInfoReady = true;
        owner.cancelInfoFallback();
        // Shown only after every field is set and trackInfoReady is true.
        owner.showDialog(2);
    }
}
