/*
 * Runnable that shows dialog 2 from what the item itself carries. The title and description come
 * from the item, and artist, album, genre and notes are emptied. cancelInfoTimeout and
 * cancelInfoFallback run before any field is set.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305885_2d3ff77bab_ShowTrackInfoRunnable implements Runnable {
   final Audioplayer_1589305403_76e5df0257 activity;
   final AudioItem item;

   Audioplayer_1589305885_2d3ff77bab_ShowTrackInfoRunnable(Audioplayer_1589305403_76e5df0257 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.cancelInfoTimeout();
      activity.cancelInfoFallback();
      activity.infoTitle = this.item.title;
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
      activity.infoNotes = "";
      activity.infoDescription = this.item.description;
      // Called only after all six fields are set, so the dialog shows none of an earlier track's
      // values.
      this.activity.updateTrackInfoDialog();
      activity.trackInfoReady = true;
      activity.showDialog(2);
   }
}
