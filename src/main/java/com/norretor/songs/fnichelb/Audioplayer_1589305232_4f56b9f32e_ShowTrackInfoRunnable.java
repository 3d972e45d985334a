/*
 * Opens the activity's detail dialog for one item with only its title and description, after
 * closing dialog 3 and cancelling the pending timeout and fallback, the same steps
 * AudioItemRunnable takes.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305232_4f56b9f32e_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 activity;
    final AudioItem audioItem;

    Audioplayer_1589305232_4f56b9f32e_ShowTrackInfoRunnable(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dismiss the dialog for the info request.
        activity.removeDialog(3);
        // Cancelling both pending runnables keeps either from running after this one.
        activity.cancelInfoTimeout();
        activity.cancelInfoFallback();
        activity.infoTitle = audioItem.title;
        // No track details are available here, so every detail field is blanked to keep values
        // from an earlier track from showing.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoDescription = audioItem.description;
        activity.updateTrackInfoDialog();
        activity.trackInfoReady = true;
        // Dialog 2 opens only after the fields are set.
        activity.showDialog(2);
    }
}
