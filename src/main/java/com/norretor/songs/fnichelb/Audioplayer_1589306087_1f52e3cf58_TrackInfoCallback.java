/*
 * Callback that receives a track-info result for one item and puts it in dialog 2. The title and
 * description come from the item, and the three tags come from the TrackInfo when there is one.
 */
package com.norretor.songs.fnichelb;

    final class Audioplayer_1589306087_1f52e3cf58_TrackInfoCallback implements InfoCallback {
        final Audioplayer_1589305403_76e5df0257 outer;
        final AudioItem item;

        Audioplayer_1589306087_1f52e3cf58_TrackInfoCallback(Audioplayer_1589305403_76e5df0257 that, AudioItem item) {
            this.outer = that;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(3);
            outer.cancelInfoTimeout();
            outer.infoDescription = item.description;
            // A null info still leads to the dialog, with artist, album and genre set to empty
            // strings so no values from an earlier track remain.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The notes are always cleared.
            outer.infoNotes = "";
            outer.infoTitle = item.title;
            outer.updateTrackInfoDialog();
            // The ready flag is set and the fallback cancelled only after the refresh, and dialog
            // 2 is shown last, once its fields hold this item's values.
            outer.trackInfoReady = true;
            outer.cancelInfoFallback();
            outer.showDialog(2);
        }
    }
