package com.norretor.songs.fnichelb;

final class Audioplayer_1589305232_4f56b9f32e$17 implements InfoCallback {
    final Audioplayer_1589305232_4f56b9f32e activity;
    final AudioItem audioItem;

    Audioplayer_1589305232_4f56b9f32e$17(Audioplayer_1589305232_4f56b9f32e activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        // Dismiss the dialog for the info request.
        activity.removeDialog(3);
        Audioplayer_1589305232_4f56b9f32e.access$5300(activity);
        activity.infoTitle = audioItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked rather than
        // kept from an earlier track.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audioplayer_1589305232_4f56b9f32e.access$5100(activity);
        activity.showInfoOnBufferLoad = true;
        Audioplayer_1589305232_4f56b9f32e.access$5500(activity);
        // Dialog 2 opens last, after every info field has been set.
        activity.showDialog(2);
    }
}
