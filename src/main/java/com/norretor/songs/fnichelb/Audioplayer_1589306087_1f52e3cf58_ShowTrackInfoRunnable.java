/*
 * Runnable that shows dialog 2 from the item alone, with no TrackInfo. It removes dialog 3 and
 * cancels the timeout and the fallback. It then sets the fields, refreshes the dialog and marks
 * the info ready before showing it.
 */
package com.norretor.songs.fnichelb;

    final class Audioplayer_1589306087_1f52e3cf58_ShowTrackInfoRunnable implements Runnable {
        final Audioplayer_1589305403_76e5df0257 outer;
        final AudioItem item;

        Audioplayer_1589306087_1f52e3cf58_ShowTrackInfoRunnable(Audioplayer_1589305403_76e5df0257 that, AudioItem item) {
            this.outer = that;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as the info callback, but every tag is emptied; only the description and
            // title come from the item.
            outer.removeDialog(3);
            outer.cancelInfoTimeout();
            outer.cancelInfoFallback();
            outer.infoDescription = item.description;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoNotes = "";
            outer.infoTitle = item.title;
            outer.updateTrackInfoDialog();
            // Set after the refresh, so the flag goes true only once the dialog holds this item's
            // fields.
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }
