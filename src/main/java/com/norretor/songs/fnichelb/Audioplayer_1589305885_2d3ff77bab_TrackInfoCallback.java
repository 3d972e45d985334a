/*
 * Callback that takes a looked-up TrackInfo for one item and shows it in the activity's track-info
 * dialog. It removes dialog 3, cancels the info timeout, and copies the item's title and
 * description plus the artist, album and genre from the info. It then clears the notes, refreshes
 * the dialog, marks the info ready, cancels the fallback and shows dialog 2.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305885_2d3ff77bab_TrackInfoCallback implements InfoCallback {
   final Audioplayer_1589305403_76e5df0257 activity;
   final AudioItem item;

   Audioplayer_1589305885_2d3ff77bab_TrackInfoCallback(Audioplayer_1589305403_76e5df0257 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      activity.removeDialog(3);
      activity.cancelInfoTimeout();
      activity.infoTitle = this.item.title;
      // Null info yields empty artist, album and genre rather than nulls.
      if(info != null) {
         activity.infoArtist = info.artist;
         activity.infoAlbum = info.album;
         activity.infoGenre = info.genre;
      } else {
         activity.infoArtist = "";
         activity.infoAlbum = "";
         activity.infoGenre = "";
      }

      activity.infoNotes = "";
      activity.infoDescription = this.item.description;
      this.activity.updateTrackInfoDialog();
      // Set after updateTrackInfoDialog and before cancelInfoFallback.
      activity.trackInfoReady = true;
      this.activity.cancelInfoFallback();
      activity.showDialog(2);
   }
}
