package com.norretor.songs.fnichelb;

    final class Audioplayer_1589306087_1f52e3cf58$18 implements Runnable {
        final Audioplayer_1589306087_1f52e3cf58 outer;
        final AudioItem item;

        Audioplayer_1589306087_1f52e3cf58$18(Audioplayer_1589306087_1f52e3cf58 that, AudioItem item) {
            this.outer = that;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as the info callback, but every tag is emptied; only the path and display
            // name come from the item.
            outer.removeDialog(3);
            Audioplayer_1589306087_1f52e3cf58.access$5300(outer);
            Audioplayer_1589306087_1f52e3cf58.access$5500(outer);
            outer.tagPath = item.path;
            outer.tagArtist = "";
            outer.tagAlbum = "";
            outer.tagTitle = "";
            outer.tagGenre = "";
            outer.tagDisplayName = item.displayName;
            Audioplayer_1589306087_1f52e3cf58.access$5100(outer);
            outer.editingTags = true;
            outer.showDialog(2);
        }
    }
