/*
 * Track-load listener that passes the result, together with its item, to the player's
 * onTrackLoaded. It keeps a message as the player's trackLoadError only for codes -3 and -1 and
 * ignores every other code.
 */
package com.norretor.songs.fnichelb;

final class TrackLoadHandler implements Loader.TrackLoadListener {
    final Audioplayer_1589305403_76e5df0257 outer;
    final AudioItem item;

    TrackLoadHandler(Audioplayer_1589305403_76e5df0257 player, AudioItem audioItem) {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        outer.onTrackLoaded(item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1) {
            outer.trackLoadError = message;
        }
    }
}
