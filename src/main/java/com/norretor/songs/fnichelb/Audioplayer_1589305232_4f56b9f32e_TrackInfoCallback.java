/*
 * Takes the tags read for one item, fills the activity's info fields from them and opens the
 * detail dialog, as AudioItemInfoCallback does. The pending timeout is cancelled before any field
 * is set, and the fallback only after.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305232_4f56b9f32e_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1589305403_76e5df0257 activity;
    final AudioItem audioItem;

    Audioplayer_1589305232_4f56b9f32e_TrackInfoCallback(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismiss the dialog for the info request.
        activity.removeDialog(3);
        activity.cancelInfoTimeout();
        activity.infoTitle = audioItem.title;
        // A null trackInfo still opens the dialog, with artist, album and genre blanked rather than
        // kept from an earlier track.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // Notes are always emptied, and the description always comes from the item, never from the
        // tags.
        activity.infoNotes = "";
        activity.infoDescription = audioItem.description;
        activity.updateTrackInfoDialog();
        activity.trackInfoReady = true;
        activity.cancelInfoFallback();
        // Dialog 2 opens last, after every info field has been set.
        activity.showDialog(2);
    }
}
