package com.norretor.songs.fnichelb;

final class Audioplayer_1589305999_7e89ef5d58$16 implements TrackResolver.ResultListener {
    final Audioplayer_1589305999_7e89ef5d58 outer;
    final AudioItem item;
    Audioplayer_1589305999_7e89ef5d58$16(Audioplayer_1589305999_7e89ef5d58 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onResult(final TrackResult track) {
        Audioplayer_1589305999_7e89ef5d58.access$3300(this.outer, this.item, track);
    }
    @Override
    public final void onFailure(final String msg, final int code) {
        // Only codes -3 and -1 record the message as lastError. Any other failure code is ignored.
        if (code == -3 || code == -1) {
            this.outer.lastError = msg;
        }
    }
}
