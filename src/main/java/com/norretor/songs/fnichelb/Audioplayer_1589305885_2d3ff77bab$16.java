package com.norretor.songs.fnichelb;

/**
 * Forwards a track load for one item to the activity.
 */
final class Audioplayer_1589305885_2d3ff77bab$16 implements TrackLoader.TrackLoadListener {
   final Audioplayer_1589305885_2d3ff77bab activity;
   final AudioItem item;

   Audioplayer_1589305885_2d3ff77bab$16(Audioplayer_1589305885_2d3ff77bab activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audioplayer_1589305885_2d3ff77bab.access$3300(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // only codes -3 and -1 keep the message
      if(code == -3 || code == -1) {
         // Other codes leave trackLoadMessage unchanged, so it may still hold an older message.
         this.activity.trackLoadMessage = message;
      }

   }
}
