package com.norretor.songs.fnichelb;

/**
 * Listens to the track load events of an audio item
 */
final class AudioItemLoadListener implements TrackLoader.TrackLoadListener {
    final Audioplayer_1589305482_08140db70e owner;
    final AudioItem item;

    AudioItemLoadListener(final Audioplayer_1589305482_08140db70e caller, final AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public final void onLoadSuccess(final LoadResult result) {
        // Success handling is delegated to the owner's static handler, together with the item this
        // listener was built for.
        Audioplayer_1589305482_08140db70e.onTrackLoadSuccess(this.owner, this.item, result);
    }

    @Override
    public final void onLoadFailure(final String message, final int messageId) {
        // only these failures keep their message on the owner
        if (messageId == -3 || messageId == -1) {
            // Overwrites any earlier pending message. Failures with other ids leave it unchanged.
            owner.pendingErrorMessage = message;
        }
    }
}
