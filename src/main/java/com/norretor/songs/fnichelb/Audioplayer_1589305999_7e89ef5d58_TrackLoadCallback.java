/*
 * Listener a Loader calls for one AudioItem. onLoaded passes that item and the result to the
 * activity. onMessage stores only the codes the Loader uses for failure: -1 for a failed download
 * and -3 for one that never started.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305999_7e89ef5d58_TrackLoadCallback implements Loader.TrackLoadListener {
    final Audioplayer_1589305403_76e5df0257 outer;
    final AudioItem item;
    Audioplayer_1589305999_7e89ef5d58_TrackLoadCallback(Audioplayer_1589305403_76e5df0257 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onLoaded(final LoadResult track) {
        this.outer.onTrackLoaded(this.item, track);
    }
    @Override
    public final void onMessage(final String msg, final int code) {
        // Only codes -3 and -1 record the message as trackLoadError. Any other failure code is ignored.
        if (code == -3 || code == -1) {
            this.outer.trackLoadError = msg;
        }
    }
}
