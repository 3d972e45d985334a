package com.norretor.songs.fnichelb;

/**
 * Show the detailed info on the audio item upon callback
 */
final class AudioItemInfoCallback implements InfoCallback {
    final Audioplayer_1589305482_08140db70e owner;
    final AudioItem item;

    AudioItemInfoCallback(final Audioplayer_1589305482_08140db70e caller, final AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public final void onInfoRetrieved(final TrackInfo trackInfo) {
        // The progress dialog is removed before the info fields are refilled and the detail dialog
        // is shown.
        owner.removeDialog(3);
        Audioplayer_1589305482_08140db70e.initDetailedTrackInfoVarsStrings(owner);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings instead of keeping
        // earlier values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1589305482_08140db70e.fillDetailedTrackInfo(owner);
        owner.trackInfoShown = true;
        Audioplayer_1589305482_08140db70e.removeFlipper(owner);
        // Shown only after every field is set and trackInfoShown is true.
        owner.showDialog(2);
    }
}
