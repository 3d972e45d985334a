package com.norretor.songs.fnichelb;

final class Audioplayer_1589305999_7e89ef5d58$18 implements Runnable {
    final Audioplayer_1589305999_7e89ef5d58 outer;
    final AudioItem item;
    Audioplayer_1589305999_7e89ef5d58$18(Audioplayer_1589305999_7e89ef5d58 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1589305999_7e89ef5d58.access$5300(this.outer);
        Audioplayer_1589305999_7e89ef5d58.access$5500(this.outer);
        this.outer.detailPath = this.item.path;
        this.outer.detailArtist = "";
        this.outer.detailAlbum = "";
        this.outer.detailGenre = "";
        this.outer.detailComment = "";
        this.outer.detailTitle = this.item.title;
        Audioplayer_1589305999_7e89ef5d58.access$5100(this.outer);
        this.outer.showingDetails = true;
        this.outer.showDialog(2);
    }
}
