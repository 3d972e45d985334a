/*
 * Receives track info for one audio item, copies it into the player's info fields and then shows
 * dialog 2. Title and description always come from the item. Artist, album and genre come from the
 * track info when it is non-null, and are otherwise empty strings.
 */
package com.norretor.songs.fnichelb;

final class TrackInfoCallback implements InfoCallback{

    final Audioplayer_1589305403_76e5df0257 audioPlayer;
    final AudioItem item;

    TrackInfoCallback(final Audioplayer_1589305403_76e5df0257 player, AudioItem audioItem)
    {
        audioPlayer = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audioPlayer.removeDialog(3);
        audioPlayer.cancelInfoTimeout();
        audioPlayer.infoTitle = item.title;
        if(trackInfo != null)
        {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
            audioPlayer.infoGenre = trackInfo.genre;
        } else
        {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoNotes = "";
        audioPlayer.infoDescription = item.description;
        audioPlayer.updateTrackInfoDialog();
        audioPlayer.trackInfoReady = true;
        // Here the fallback is cancelled only after the fields are filled and trackInfoReady is
        // set.
        audioPlayer.cancelInfoFallback();
        audioPlayer.showDialog(2);
    }
}
