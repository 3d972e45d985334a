/*
 * Passes a track load's outcome for one item to the activity: a finished load goes to
 * onTrackLoaded with that item, and messages with ids -3 or -1 go into trackLoadError.
 */
package com.norretor.songs.fnichelb;

/**
 * Listens to the track load events of an audio item
 */
final class AudioItemLoadListener implements Loader.TrackLoadListener {
    final Audioplayer_1589305403_76e5df0257 owner;
    final AudioItem item;

    AudioItemLoadListener(final Audioplayer_1589305403_76e5df0257 caller, final AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        // Success handling is delegated to the owner's onTrackLoaded, together with the item this
        // listener was built for.
        this.owner.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onMessage(final String message, final int messageId) {
        // only these failures keep their message on the owner
        if (messageId == -3 || messageId == -1) {
            // Overwrites any earlier pending message. Failures with other ids leave it unchanged.
            owner.trackLoadError = message;
        }
    }
}
