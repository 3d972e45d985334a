/*
 * Listener that a Loader calls for one AudioItem, tying that item to the result so the activity
 * knows which track it concerns. Loader sends -1 when a download failed and -3 when none could
 * start.
 */
package com.norretor.songs.fnichelb;

/**
 * Forwards a track load for one item to the activity.
 */
final class Audioplayer_1589305885_2d3ff77bab_TrackLoadCallback implements Loader.TrackLoadListener {
   final Audioplayer_1589305403_76e5df0257 activity;
   final AudioItem item;

   Audioplayer_1589305885_2d3ff77bab_TrackLoadCallback(Audioplayer_1589305403_76e5df0257 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      // The result holds only a path; the item comes from this listener.
      this.activity.onTrackLoaded(this.item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      // only codes -3 and -1 keep the message
      if(code == -3 || code == -1) {
         // Other codes leave trackLoadError unchanged, so it may still hold an older message.
         this.activity.trackLoadError = message;
      }

   }
}
