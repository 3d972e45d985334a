/*
 * Listener a Loader calls for one item; it keeps no state beyond the two references. The Loader
 * sends -1 for a failed download and -3 when no download could start.
 */
package com.norretor.songs.fnichelb;

    /**
     * Holds the activity and the item requested, so the result can be passed back for that item.
     */
    final class Audioplayer_1589306087_1f52e3cf58_TrackLoadCallback implements Loader.TrackLoadListener {
        final Audioplayer_1589305403_76e5df0257 outer;
        final AudioItem item;

        Audioplayer_1589306087_1f52e3cf58_TrackLoadCallback(Audioplayer_1589305403_76e5df0257 that, AudioItem item) {
            this.outer = that;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            // The result passes to the activity unchanged, paired with the item.
            outer.onTrackLoaded(item, loadResult);
        }

        @Override
        public final void onMessage(final String errorMessage, final int type) {
            // Only error types -3 and -1 record the message; all other types are dropped silently.
            if ((type == -3) || (type == -1)) {
                outer.trackLoadError = errorMessage;
            }
        }
    }
