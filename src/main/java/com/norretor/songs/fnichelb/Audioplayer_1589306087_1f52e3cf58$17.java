package com.norretor.songs.fnichelb;

    final class Audioplayer_1589306087_1f52e3cf58$17 implements InfoCallback {
        final Audioplayer_1589306087_1f52e3cf58 outer;
        final AudioItem item;

        Audioplayer_1589306087_1f52e3cf58$17(Audioplayer_1589306087_1f52e3cf58 that, AudioItem item) {
            this.outer = that;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackInfo info) {
            outer.removeDialog(3);
            Audioplayer_1589306087_1f52e3cf58.access$5300(outer);
            outer.tagPath = item.path;
            // A null info still leads to the dialog, with artist, album and title set to empty
            // strings so no values from an earlier track remain.
            if (info != null) {
                outer.tagArtist = info.artist;
                outer.tagAlbum = info.album;
                outer.tagTitle = info.title;
            } else {
                outer.tagArtist = "";
                outer.tagAlbum = "";
                outer.tagTitle = "";
            }
            // Genre is never filled from the info and is always cleared.
            outer.tagGenre = "";
            outer.tagDisplayName = item.displayName;
            Audioplayer_1589306087_1f52e3cf58.access$5100(outer);
            outer.editingTags = true;
            Audioplayer_1589306087_1f52e3cf58.access$5500(outer);
            outer.showDialog(2);
        }
    }
