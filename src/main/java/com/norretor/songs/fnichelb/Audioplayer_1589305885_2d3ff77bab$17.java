package com.norretor.songs.fnichelb;

final class Audioplayer_1589305885_2d3ff77bab$17 implements InfoCallback {
   final Audioplayer_1589305885_2d3ff77bab activity;
   final AudioItem item;

   Audioplayer_1589305885_2d3ff77bab$17(Audioplayer_1589305885_2d3ff77bab activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      activity.removeDialog(3);
      Audioplayer_1589305885_2d3ff77bab.access$5300(activity);
      activity.trackInfoTitle = this.item.title;
      // Null info yields empty artist, album and genre rather than nulls.
      if(info != null) {
         activity.trackInfoArtist = info.artist;
         activity.trackInfoAlbum = info.album;
         activity.trackInfoGenre = info.genre;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoGenre = "";
      }

      activity.trackInfoComment = "";
      activity.trackInfoPath = this.item.path;
      Audioplayer_1589305885_2d3ff77bab.access$5100(this.activity);
      // Set after access$5100 and before access$5500.
      activity.trackInfoRequested = true;
      Audioplayer_1589305885_2d3ff77bab.access$5500(this.activity);
      activity.showDialog(2);
   }
}
