package com.norretor.songs.fnichelb;

/**
 * Runnable to show the Dialog with detailed info on the audio item
 */
final class AudioItemRunnable implements Runnable {
    final Audioplayer_1589305482_08140db70e owner;
    final AudioItem item;

    AudioItemRunnable(final Audioplayer_1589305482_08140db70e caller, final AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the info callback, but with no track info. Artist, album, genre and
        // comment are always empty.
        owner.removeDialog(3);
        Audioplayer_1589305482_08140db70e.initDetailedTrackInfoVarsStrings(owner);
        Audioplayer_1589305482_08140db70e.removeFlipper(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1589305482_08140db70e.fillDetailedTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
