package com.norretor.songs.fnichelb;

final class Audioplayer_1589305885_2d3ff77bab$18 implements Runnable {
   final Audioplayer_1589305885_2d3ff77bab activity;
   final AudioItem item;

   Audioplayer_1589305885_2d3ff77bab$18(Audioplayer_1589305885_2d3ff77bab activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Audioplayer_1589305885_2d3ff77bab.access$5300(activity);
      Audioplayer_1589305885_2d3ff77bab.access$5500(activity);
      activity.trackInfoTitle = this.item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoGenre = "";
      activity.trackInfoComment = "";
      activity.trackInfoPath = this.item.path;
      Audioplayer_1589305885_2d3ff77bab.access$5100(this.activity);
      activity.trackInfoRequested = true;
      activity.showDialog(2);
   }
}
