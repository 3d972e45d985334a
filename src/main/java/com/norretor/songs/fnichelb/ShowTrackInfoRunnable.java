/*
 * Fills the player's track-info fields from the audio item alone and then shows dialog 2. Artist,
 * album, genre and notes are set to empty strings.
 */
package com.norretor.songs.fnichelb;

final class ShowTrackInfoRunnable implements Runnable{

    final Audioplayer_1589305403_76e5df0257 audioPlayer;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audioplayer_1589305403_76e5df0257 player, AudioItem audioItem)
    {
        audioPlayer = player;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        audioPlayer.cancelInfoTimeout();
        audioPlayer.cancelInfoFallback();
        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoNotes = "";
        audioPlayer.infoDescription = item.description;
        // The dialog contents are refreshed before trackInfoReady is set and dialog 2 is shown, so
        // that dialog shows this item's values.
        audioPlayer.updateTrackInfoDialog();
        audioPlayer.trackInfoReady = true;
        audioPlayer.showDialog(2);
    }
}
